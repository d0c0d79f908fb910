package com.fr.config.utils;

import java.io.Serializable;

/**
 * Base of objects kept as values inside a configuration holder (e.g. in an ObjectMapConf).
 * The store keeps only their {@link com.fr.config.holder.Conf} fields and rebuilds them with the
 * no-arg constructor, so their other fields start from their defaults after a load.
 */
public class UniqueKey implements Serializable {

    private static final long serialVersionUID = 1L;

    public UniqueKey() {
    }
}
