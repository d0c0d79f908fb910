package com.fr.event;

/**
 * Reacts to an event.
 */
public abstract class Listener<T> {

    public abstract void on(Event event, T param);
}
