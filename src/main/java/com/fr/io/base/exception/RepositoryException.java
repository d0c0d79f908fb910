package com.fr.io.base.exception;

/**
 * A repository operation that cannot be done, e.g. masking with a repository never installed.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }
}
