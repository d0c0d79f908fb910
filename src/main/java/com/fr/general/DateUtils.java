package com.fr.general;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reading dates from values and text.
 */
public class DateUtils {

    /**
     * The patterns text dates are read with, tried in this order.
     */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
            "yyyy.MM.dd"
    };

    /**
     * @param value   a Date or the text of a date
     * @param lenient whether out-of-range fields of a text date roll over (2021-02-30 is 2021-03-02)
     * @return the date, or null when the value is no date
     */
    public static Date object2Date(Object value, boolean lenient) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String) {
            return string2Date((String) value, lenient);
        }
        return null;
    }

    /**
     * Reads the text with the first of the known patterns that takes all of it.
     *
     * @param lenient whether out-of-range fields roll over
     * @return the date, or null when no pattern fits
     */
    public static Date string2Date(String text, boolean lenient) {
        String s = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(lenient);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(s, pos);
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Reads an all-digit date of the form yyyyMMdd.
     *
     * @throws IllegalArgumentException when the digits are no such date
     */
    public static Date IntegerForm2Date(String digits) {
        if (digits.length() == 8) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(digits, pos);
            if (date != null && pos.getIndex() == digits.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException(digits + " is no date of the form yyyyMMdd");
    }
}
