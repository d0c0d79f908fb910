package com.fr.io.base.events;

import com.fr.event.Event;

/**
 * Events of the resource sync and cache components.
 */
public enum SyncCacheEvents implements Event<Boolean> {
    /**
     * Fired on every change of the build status; true when all needed components are built.
     */
    BUILD_COMPLETED
}
