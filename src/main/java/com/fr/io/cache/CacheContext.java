/*
 * Holds the cache mode read when the cache layer is constructed; a later change of the setting
 * does not alter it.
 */
package com.fr.io.cache;

import com.fr.io.cache.config.CacheMode;

/**
 * Entrance of the CACHE component.
 */
public class CacheContext {

    private final CacheMode mode;

    public CacheContext(CacheMode mode) {
        this.mode = mode;
    }

    public CacheMode getMode() {
        return mode;
    }
}
