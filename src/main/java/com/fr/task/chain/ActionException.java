package com.fr.task.chain;

/**
 * Thrown by a step of an {@link ActionChain} that has no valid result.
 */
public class ActionException extends Exception {

    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
