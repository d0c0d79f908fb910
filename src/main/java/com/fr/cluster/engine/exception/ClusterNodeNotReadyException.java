package com.fr.cluster.engine.exception;

/**
 * A node cannot serve a call yet: it has not answered, or does not serve what was called.
 */
public class ClusterNodeNotReadyException extends RuntimeException {

    private static final long serialVersionUID = -3270372036520945125L;

    public ClusterNodeNotReadyException(String message) {
        super(message);
    }
}
