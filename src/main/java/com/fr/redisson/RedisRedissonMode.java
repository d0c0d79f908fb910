/*
 * Builds a Redisson single-server configuration from the stored Redis settings or from explicit
 * values.
 */
package com.fr.redisson;

import com.fr.stable.StringUtils;
import com.fr.store.impl.redis.RedisConfig;
import org.redisson.config.Config;

/**
 * Redisson settings for the Redis server of the state service.
 */
public class RedisRedissonMode {

    public Config applyConfig() {
        RedisConfig redis = RedisConfig.getInstance();
        return create(redis.getHost(), redis.getPort(), redis.getPassword(), redis.getDatabase(), redis.getMaxConnection());
    }

    public static Config create(String host, int port, String password, int database, int maxConnection) {
        Config config = new Config();
        config.useSingleServer()
                .setAddress("redis://" + host + ":" + port)
                .setPassword(StringUtils.isEmpty(password) ? null : password)
                .setDatabase(database)
                .setConnectionPoolSize(maxConnection)
                .setConnectionMinimumIdleSize(1);
        return config;
    }
}
