package com.fr.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one StateHubService per table. The state service switch sets the lock and the storage
 * and then calls reset, which moves every service handed out so far onto the new storage. Until
 * the first switch the standalone memory store serves.
 */
public class StateHubManager {

    private static final Map<String, StateHubService> SERVICES = new ConcurrentHashMap<String, StateHubService>();

    private static volatile Lock lock = new StandaloneLock();
    private static volatile Store storage = StandaloneStore.getInstance();

    private StateHubManager() {
    }

    public static void setLock(Lock lock) {
        StateHubManager.lock = lock;
    }

    public static void setStorage(Store storage) {
        StateHubManager.storage = storage;
    }

    public static synchronized void reset() {
        for (StateHubService service : SERVICES.values()) {
            service.setStore(storage);
        }
    }

    public static synchronized StateHubService applyForService(String table) {
        StateHubService service = SERVICES.get(table);
        if (service == null) {
            service = new StateHubService(table, storage);
            SERVICES.put(table, service);
        }
        return service;
    }
}
