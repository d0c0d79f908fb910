package com.fr.module.extension;

/**
 * Implemented by an activator that has work to do before any module of the tree starts.
 */
public interface Prepare {

    void prepare();
}
