/*
 * Tells whether a double is a finite whole number: 3.0 yes; 3.5, NaN and infinity no.
 */
package com.fr.stable.collections.utils;

/**
 * Number helpers.
 */
public class MathUtils {

    public static boolean isPureInteger(double value) {
        return !Double.isInfinite(value) && value == Math.rint(value);
    }
}
