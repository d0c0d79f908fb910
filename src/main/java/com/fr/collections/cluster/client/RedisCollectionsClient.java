/*
 * Turns a RedisCollectionConfig into a single-server Redisson config, passing host, port,
 * password, database index and connection limit through unchanged.
 */
package com.fr.collections.cluster.client;

import com.fr.collections.config.CollectionsConfig;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.redisson.RedisRedissonMode;
import org.redisson.config.Config;

/**
 * Collections kept in one Redis server.
 */
public class RedisCollectionsClient extends AbstractRedissonCollectionsClient {

    @Override
    protected Config toRedissonConfig(CollectionsConfig config) {
        // Any other CollectionsConfig type passed to init fails this cast with a
        // ClassCastException.
        RedisCollectionConfig redis = (RedisCollectionConfig) config;
        return RedisRedissonMode.create(redis.getHost(), redis.getPort(), redis.getPassword(), redis.getDatabase(), redis.getMaxConnection());
    }
}
