package com.fr.transaction;

import com.fr.config.Configuration;

/**
 * The work of one configuration transaction.
 */
public interface Worker {

    /**
     * Changes the configurations.
     */
    void run();

    /**
     * The configurations the work changes, including those whose holder values it changes in
     * place.
     */
    Class<? extends Configuration>[] targets();
}
