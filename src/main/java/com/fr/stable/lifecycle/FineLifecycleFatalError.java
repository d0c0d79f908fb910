package com.fr.stable.lifecycle;

/**
 * A failure that must stop the start of the program.
 */
public class FineLifecycleFatalError extends Error {

    public FineLifecycleFatalError(String message) {
        super(message);
    }

    public FineLifecycleFatalError(String message, Throwable cause) {
        super(message, cause);
    }
}
