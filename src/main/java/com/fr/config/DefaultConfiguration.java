package com.fr.config;

/**
 * A configuration stored under the name of its class.
 */
public abstract class DefaultConfiguration extends Configuration implements Cloneable {

    @Override
    public String getNameSpace() {
        return getClass().getName();
    }
}
