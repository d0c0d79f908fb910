package com.fr.module;

/**
 * Key under which modules publish extension values of type T for other modules of the tree.
 * Keys compare by identity, so each key is one shared constant.
 */
public class MutableKey<T> {

    private final String name;

    public MutableKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
