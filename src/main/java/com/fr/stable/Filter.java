package com.fr.stable;

/**
 * Decides whether an item is accepted.
 */
public interface Filter<T> {

    boolean accept(T t);
}
