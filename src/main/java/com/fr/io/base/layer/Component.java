package com.fr.io.base.layer;

/**
 * The components of the resource module, in the order they start. A set of components is the sum
 * of their powers.
 */
public enum Component {
    ARCH(1),
    CACHE(2),
    FSYNC(4);

    private final int power;

    Component(int power) {
        this.power = power;
    }

    public int power() {
        return power;
    }
}
