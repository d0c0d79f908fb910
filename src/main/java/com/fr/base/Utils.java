package com.fr.base;

import java.math.BigDecimal;

/**
 * Conversion helpers.
 */
public class Utils {

    /**
     * Reads a number from text.
     *
     * @return an Integer for integral text in the int range, else a Double; null when the text is no number
     */
    public static Number string2Number(String text) {
        String s = text.trim();
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            // not an int
        }
        try {
            return new BigDecimal(s).doubleValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
