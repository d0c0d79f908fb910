/*
 * Holds two values together, fixed at construction; with no equals override, two pairs compare by
 * identity, and a pair is serializable only when both values are.
 */
package com.fr.stable.collections.combination;

import java.io.Serializable;

/**
 * Two values that travel together.
 */
public class Pair<F, S> implements Serializable {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
