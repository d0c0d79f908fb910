/*
 * The special results a formula can give; the private constructor limits them to the three
 * constants, and they compare by identity.
 */
package com.fr.stable;

/**
 * The special values a formula can give.
 */
public final class Primitive {

    public static final Primitive NULL = new Primitive("");
    public static final Primitive ERROR_NAME = new Primitive("#NAME?");
    public static final Primitive ERROR_VALUE = new Primitive("#VALUE!");

    private final String text;

    private Primitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // The text a cell shows for this value, such as "#VALUE!".
        return text;
    }
}
