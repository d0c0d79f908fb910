/*
 * Array helpers that treat a null array as empty.
 */
package com.fr.stable;

/**
 * Null-safe array helpers.
 */
public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return getLength(array) == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static int getLength(Object[] array) {
        // Null and an empty array both give length 0.
        return array == null ? 0 : array.length;
    }
}
