/*
 * Null-safe equals and hashCode helpers for value classes.
 */
package com.fr.stable;

import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe helpers for equals and hashCode.
 */
public class AssistUtils {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hashCode(Object... values) {
        // The varargs become one array, so hashCode(a, b) equals Arrays.hashCode of {a, b}.
        return Arrays.hashCode(values);
    }
}
