package com.fr.store;

/**
 * The lock that goes with a state service's store.
 */
public interface Lock {
}
