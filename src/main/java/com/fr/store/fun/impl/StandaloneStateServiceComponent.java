/*
 * Supplies the in-process parts of the "standalone" type: a lock, the shared memory store, a
 * collections client, the detector and a Socket.IO memory store factory. Nothing here reaches
 * other nodes.
 */
package com.fr.store.fun.impl;

import com.corundumstudio.socketio.store.MemoryStoreFactory;
import com.corundumstudio.socketio.store.StoreFactory;
import com.fr.collections.api.FineCollectionClient;
import com.fr.collections.config.CollectionsConfig;
import com.fr.collections.standalone.client.StandaloneCollectionsClient;
import com.fr.stable.fun.impl.AbstractStateServiceComponent;
import com.fr.store.Lock;
import com.fr.store.StandaloneLock;
import com.fr.store.StandaloneStore;
import com.fr.store.Store;
import com.fr.store.detector.Detector;
import com.fr.store.detector.impl.StandaloneDetector;

/**
 * The state service kept in this process's memory; serves a single node.
 */
public class StandaloneStateServiceComponent extends AbstractStateServiceComponent {

    public static final String TYPE = "standalone";

    @Override
    public boolean accept(String type) {
        return TYPE.equals(type);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Lock getLock() {
        // A new lock is made per call; StandaloneLock holds no state.
        return new StandaloneLock();
    }

    @Override
    public Store getStore() {
        // Every call returns the one shared memory store, the same one StateHubManager starts
        // with. Data written before switching away is still there after switching back.
        return StandaloneStore.getInstance();
    }

    @Override
    public FineCollectionClient getCollectionsClient() {
        return new StandaloneCollectionsClient();
    }

    @Override
    public Detector getDetector() {
        return StandaloneDetector.getInstance();
    }

    @Override
    public StoreFactory getStoreFactory() {
        // A new factory is made per call, so Socket.IO data does not carry over between switches.
        return new MemoryStoreFactory();
    }

    /**
     * The standalone client needs no settings.
     */
    @Override
    public CollectionsConfig getCollectionsConfig() {
        // The result is null rather than an empty config, so a caller reading it has to allow for
        // null.
        return null;
    }
}
