package com.fr.stable.fun.mark;

/**
 * Marks an interface whose contract does not change between versions.
 */
public interface Immutable {
}
