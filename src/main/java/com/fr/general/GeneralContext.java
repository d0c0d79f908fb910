package com.fr.general;

import java.util.Locale;

/**
 * The program's general context.
 */
public class GeneralContext {

    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
