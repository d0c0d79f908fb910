/*
 * Builds a Redisson client from a collections configuration and hands out token limiters backed by
 * Redisson rate limiters kept in Redis. Subclasses only convert the CollectionsConfig into a
 * Redisson Config. init must run before getTokenLimiter, because it sets both the key prefix and
 * the client. destroy shuts the client down and clears the field, so a second call does nothing.
 */
package com.fr.collections.cluster.client;

import com.fr.collections.api.FineCollectionClient;
import com.fr.collections.api.FineTokenLimiter;
import com.fr.collections.config.CollectionsConfig;
import org.redisson.Redisson;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import java.util.concurrent.TimeUnit;

/**
 * Collections kept in Redis through Redisson, so that all nodes share them. A token limiter is a
 * Redisson rate limiter named by the key prefix and the key.
 */
public abstract class AbstractRedissonCollectionsClient implements FineCollectionClient {

    private RedissonClient redisson;
    private String keyPrefix;

    protected abstract Config toRedissonConfig(CollectionsConfig config);

    @Override
    public void init(CollectionsConfig config) {
        keyPrefix = config.getKeyPrefix();
        redisson = Redisson.create(toRedissonConfig(config));
    }

    @Override
    public FineTokenLimiter getTokenLimiter(String key) {
        // Each call makes a new wrapper, but the same name reaches the same Redis object, so every
        // wrapper on every node shares one limiter state; for example, prefix "app:" with key
        // "login" names "app:login".
        return new RedisTokenLimiter(redisson.getRateLimiter(keyPrefix + key));
    }

    @Override
    public synchronized void destroy() {
        if (redisson != null) {
            redisson.shutdown();
            redisson = null;
        }
    }

    private static class RedisTokenLimiter implements FineTokenLimiter {

        private final RRateLimiter limiter;

        RedisTokenLimiter(RRateLimiter limiter) {
            this.limiter = limiter;
        }

        @Override
        public boolean isInit() {
            return limiter.isExists();
        }

        @Override
        public void setLimiter(int permits, long duration, TimeUnit unit) {
            // trySetRate stores a rate only when none is stored yet, which matches the setLimiter
            // contract. The duration goes in as milliseconds, so 2 seconds becomes the given
            // permits per 2000 ms.
            limiter.trySetRate(RateType.OVERALL, permits, unit.toMillis(duration), RateIntervalUnit.MILLISECONDS);
        }

        @Override
        public boolean tryAcquire() {
            return limiter.tryAcquire();
        }

        /**
         * Redisson's setRate also drops the permits taken so far.
         */
        @Override
        public void resetLimiter(int permits, long duration, TimeUnit unit) {
            limiter.setRate(RateType.OVERALL, permits, unit.toMillis(duration), RateIntervalUnit.MILLISECONDS);
        }
    }
}
