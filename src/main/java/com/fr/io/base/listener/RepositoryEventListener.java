package com.fr.io.base.listener;

/**
 * Told around a switch of the current repository (never around a mask).
 */
public interface RepositoryEventListener {

    void beforeSwitched();

    void afterSwitched();
}
