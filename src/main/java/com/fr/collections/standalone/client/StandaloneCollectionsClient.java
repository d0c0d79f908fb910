/*
 * Keeps token limiters in a map in this JVM's memory, one per key. init ignores its config.
 * getTokenLimiter creates a limiter on the first request for a key. destroy forgets all limiters,
 * so later lookups start with fresh, unconfigured ones.
 */
package com.fr.collections.standalone.client;

import com.fr.collections.api.FineCollectionClient;
import com.fr.collections.api.FineTokenLimiter;
import com.fr.collections.config.CollectionsConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the collections in the memory of this node.
 */
public class StandaloneCollectionsClient implements FineCollectionClient {

    private final Map<String, FineTokenLimiter> limiters = new ConcurrentHashMap<String, FineTokenLimiter>();

    @Override
    public void init(CollectionsConfig config) {
    }

    @Override
    public FineTokenLimiter getTokenLimiter(String key) {
        FineTokenLimiter limiter = limiters.get(key);
        // Two threads racing on a new key may each build a limiter, but putIfAbsent keeps only the
        // first, and the second get returns that stored one to both.
        if (limiter == null) {
            limiters.putIfAbsent(key, new StandaloneTokenLimiter());
            limiter = limiters.get(key);
        }
        return limiter;
    }

    @Override
    public void destroy() {
        limiters.clear();
    }

    /**
     * Refills all permits at the end of each period, counted from the first acquire after a
     * refill.
     */
    private static class StandaloneTokenLimiter implements FineTokenLimiter {

        private int permits;
        private long periodNanos;
        private int available;
        private long periodStart;
        private boolean init = false;

        @Override
        public synchronized boolean isInit() {
            return init;
        }

        @Override
        public synchronized void setLimiter(int permits, long duration, TimeUnit unit) {
            if (!init) {
                resetLimiter(permits, duration, unit);
            }
        }

        @Override
        public synchronized boolean tryAcquire() {
            long now = System.nanoTime();
            // Refills when the period has run out, and also while no permit has been taken, so a
            // period starts at the first acquire after a refill. Example with 3 permits per
            // second: acquires at 0, 0.2 and 0.4 s succeed, one at 0.5 s fails, and one at 1.0 s
            // refills and succeeds. Before configuration permits is 0, so every acquire fails.
            if (available == permits || now - periodStart >= periodNanos) {
                available = permits;
                periodStart = now;
            }
            if (available > 0) {
                available--;
                return true;
            }
            return false;
        }

        @Override
        public synchronized void resetLimiter(int permits, long duration, TimeUnit unit) {
            this.permits = permits;
            this.periodNanos = unit.toNanos(duration);
            // Filling available up to permits makes the next acquire open a new period.
            this.available = permits;
            this.init = true;
        }
    }
}
