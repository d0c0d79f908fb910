package com.fr.collections;

import com.fr.collections.api.FineCollectionClient;
import com.fr.collections.config.CollectionsConfig;
import com.fr.collections.standalone.client.StandaloneCollectionsClient;

/**
 * Holds the collections client of the current state service; the standalone one until the state
 * service switches.
 */
public class FineCollections {

    private static final FineCollections INSTANCE = new FineCollections();

    private volatile FineCollectionClient client = new StandaloneCollectionsClient();

    public static FineCollections getInstance() {
        return INSTANCE;
    }

    public FineCollectionClient getClient() {
        return client;
    }

    /**
     * Initialises the new client with the config, puts it in place and destroys the previous one.
     */
    public synchronized void setFineCollectionClient(FineCollectionClient client, CollectionsConfig config) {
        client.init(config);
        FineCollectionClient old = this.client;
        this.client = client;
        if (old != client) {
            old.destroy();
        }
    }
}
