package com.fr.cluster.lock;

import org.jgroups.blocks.locking.LockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out the lock named after a class: a lock of the cluster's lock service once the member
 * channel is up, a lock of this JVM otherwise.
 */
public class ClusterLockFactory {

    private final Map<String, Lock> localLocks = new ConcurrentHashMap<String, Lock>();
    private volatile LockService lockService;

    public ClusterLock get(Class<?> type) {
        LockService service = lockService;
        if (service != null) {
            return new ClusterLock(service.getLock(type.getName()));
        }
        return new ClusterLock(localLocks.computeIfAbsent(type.getName(), name -> new ReentrantLock()));
    }

    /**
     * Set by the cluster member module while its channel is up; null goes back to local locks.
     */
    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }
}
