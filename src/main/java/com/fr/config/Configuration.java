package com.fr.config;

/**
 * A group of settings kept in the configuration store under its namespace.
 * <p>
 * A subclass declares its settings as {@link com.fr.config.holder.Conf} fields, made with
 * {@link com.fr.config.holder.factory.Holders}; each is stored under its {@link Identifier}, or
 * under the field name when it has none. The managed instance comes from
 * {@link ConfigContext#getConfigInstance(Class)}.
 */
public abstract class Configuration {

    /**
     * The name the settings of this configuration are stored under.
     */
    public abstract String getNameSpace();
}
