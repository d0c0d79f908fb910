/*
 * Holds product-wide constant values.
 */
package com.fr.stable;

/**
 * Product-wide constants.
 */
public class ProductConstants {

    public static final String HELP_URL = "http://localhost/help";
}
