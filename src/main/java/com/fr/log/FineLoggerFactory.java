package com.fr.log;

/**
 * Hands out the product's logger.
 */
public class FineLoggerFactory {

    private static final FineLogger LOGGER = new FineLogger();

    public static FineLogger getLogger() {
        return LOGGER;
    }
}
