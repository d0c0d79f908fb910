/*
 * Ready-made filters; all accepts every item, including null.
 */
package com.fr.stable;

/**
 * Common filters.
 */
public class Filters {

    public static <T> Filter<T> all() {
        return t -> true;
    }
}
