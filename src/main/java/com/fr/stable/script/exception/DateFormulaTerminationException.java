package com.fr.stable.script.exception;

/**
 * Ends the evaluation of a formula whose date argument can not be read.
 */
public class DateFormulaTerminationException extends RuntimeException {

    public DateFormulaTerminationException(Throwable cause) {
        super(cause);
    }
}
