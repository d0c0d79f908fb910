package com.fr.config.holder.impl;

import com.fr.config.holder.Conf;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds a collection.
 */
public class ColConf<T extends Collection> extends Conf<T> {

    private static final long serialVersionUID = 1L;

    public ColConf(T value) {
        super(value);
    }

    /**
     * The clone holds its own copy of the collection.
     */
    @Override
    public ColConf<T> clone() throws CloneNotSupportedException {
        ColConf<T> clone = (ColConf<T>) super.clone();
        clone.value = (T) new ArrayList<Object>(value);
        return clone;
    }
}
