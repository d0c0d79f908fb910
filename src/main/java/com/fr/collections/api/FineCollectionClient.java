package com.fr.collections.api;

import com.fr.collections.config.CollectionsConfig;

/**
 * Collections shared through the state service; the standalone client keeps them in memory.
 */
public interface FineCollectionClient {

    /**
     * Called by FineCollections before the client is used, with the configuration of the state
     * service it belongs to (null for the standalone client).
     */
    void init(CollectionsConfig config);

    /**
     * The same limiter state for the same key.
     */
    FineTokenLimiter getTokenLimiter(String key);

    /**
     * Releases the client; calling it again does nothing.
     */
    void destroy();
}
