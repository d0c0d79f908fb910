package com.fr.config.holder.impl;

import com.fr.config.holder.Conf;

import java.util.Map;

/**
 * Holds a map. Changes made in place to the values of the map inside {@code Configurations.update}
 * of the owner are stored with it.
 */
public class ObjectMapConf<T extends Map> extends Conf<T> {

    private static final long serialVersionUID = 1L;

    public ObjectMapConf(T value) {
        super(value);
    }

    public void put(final Object key, final Object element) {
        write(new Runnable() {
            @Override
            public void run() {
                value.put(key, element);
            }
        });
    }

    public void remove(final Object key) {
        write(new Runnable() {
            @Override
            public void run() {
                value.remove(key);
            }
        });
    }
}
