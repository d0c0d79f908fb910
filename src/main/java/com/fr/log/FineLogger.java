/*
 * Forwards the calls of each level to one SLF4J logger named "com.fr", so every call shares its
 * configured level and appenders.
 */
package com.fr.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The product's logger, backed by SLF4J. Messages take {@code {}} placeholders.
 */
public class FineLogger {

    private final Logger logger = LoggerFactory.getLogger("com.fr");

    /**
     * The args fill the {} placeholders in order, and SLF4J treats a trailing Throwable among them
     * as the exception to log.
     */
    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    public void debug(String msg, Throwable e) {
        logger.debug(msg, e);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void info(String msg, Throwable e) {
        logger.info(msg, e);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void warn(String msg, Throwable e) {
        logger.warn(msg, e);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    /**
     * Takes the throwable first but passes it to SLF4J in the message-then-throwable order.
     */
    public void error(Throwable e, String msg) {
        logger.error(msg, e);
    }
}
