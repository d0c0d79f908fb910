package com.fr.event;

/**
 * The value type of events fired without a value.
 */
public final class Null {

    private Null() {
    }
}
