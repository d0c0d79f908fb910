package com.fr.store.detector.assist;

/**
 * The settings of a state service do not work.
 */
public class DetectorException extends Exception {

    public DetectorException() {
        super();
    }

    public DetectorException(String message) {
        super(message);
    }
}
