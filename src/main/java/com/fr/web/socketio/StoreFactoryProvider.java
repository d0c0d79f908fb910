package com.fr.web.socketio;

import com.corundumstudio.socketio.store.StoreFactory;

/**
 * Holds the Socket.IO store factory of the current state service.
 */
public class StoreFactoryProvider {

    private static final StoreFactoryProvider INSTANCE = new StoreFactoryProvider();

    private StoreFactory storeFactory;

    public static StoreFactoryProvider getInstance() {
        return INSTANCE;
    }

    private StoreFactoryProvider() {
    }

    /**
     * Puts the factory in place and shuts the previous one down.
     */
    public synchronized void setStoreFactory(StoreFactory storeFactory) {
        StoreFactory old = this.storeFactory;
        this.storeFactory = storeFactory;
        if (old != null && old != storeFactory) {
            old.shutdown();
        }
    }
}
