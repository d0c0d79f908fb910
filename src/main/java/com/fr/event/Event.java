package com.fr.event;

/**
 * Marks an event; the type parameter is the type of the value fired with it.
 */
public interface Event<T> {
}
