package com.fr.cluster.lock;

import java.util.concurrent.locks.Lock;

/**
 * A lock that, in cluster mode, excludes the threads of every node of the cluster.
 */
public class ClusterLock {

    private final Lock lock;

    ClusterLock(Lock lock) {
        this.lock = lock;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
