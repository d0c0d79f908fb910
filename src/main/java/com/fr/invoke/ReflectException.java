package com.fr.invoke;

/**
 * Thrown when a reflective call fails; the cause tells why.
 */
public class ReflectException extends RuntimeException {

    public ReflectException(Throwable cause) {
        super(cause);
    }
}
