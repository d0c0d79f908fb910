package com.fr.io.base.listener;

/**
 * A repository listener that does nothing unless overridden.
 */
public class BaseRepositoryEventListener implements RepositoryEventListener {

    @Override
    public void beforeSwitched() {
    }

    @Override
    public void afterSwitched() {
    }
}
