package com.fr.stable.fun;

import com.corundumstudio.socketio.store.StoreFactory;
import com.fr.collections.api.FineCollectionClient;
import com.fr.collections.config.CollectionsConfig;
import com.fr.store.Lock;
import com.fr.store.Store;
import com.fr.store.detector.Detector;

/**
 * One type of state service: what StateServiceComponentService installs when it switches to it.
 * Plugins provide more of them under the ExtraCore tag "StateServiceComponent".
 */
public interface StateServiceComponent {

    boolean accept(String type);

    String getType();

    void init();

    Lock getLock();

    Store getStore();

    FineCollectionClient getCollectionsClient();

    Detector getDetector();

    StoreFactory getStoreFactory();

    /**
     * The settings the collections client is initialised with.
     */
    CollectionsConfig getCollectionsConfig();

    void destroy();
}
