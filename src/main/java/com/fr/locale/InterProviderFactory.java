package com.fr.locale;

/**
 * Hands out the provider of localized texts.
 */
public class InterProviderFactory {

    private static final InterProvider PROVIDER = new InterProvider("/com/fr/locale/locale.properties");

    public static InterProvider getProvider() {
        return PROVIDER;
    }
}
