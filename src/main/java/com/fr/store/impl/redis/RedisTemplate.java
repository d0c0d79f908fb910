package com.fr.store.impl.redis;

import com.fr.stable.StringUtils;
import com.fr.store.impl.redis.accessor.FineJedisClusterPool;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * The shared connections to the Redis server of RedisConfig. The pool is built on first use and
 * built again when the settings changed.
 */
public class RedisTemplate {

    private static final RedisTemplate INSTANCE = new RedisTemplate();

    private JedisPool pool;
    private String poolSettings;

    public static RedisTemplate getInstance() {
        return INSTANCE;
    }

    private RedisTemplate() {
    }

    /**
     * A connection of the pool; closing it gives it back.
     */
    public synchronized Jedis getResource() {
        RedisConfig config = RedisConfig.getInstance();
        String settings = config.getHost() + ":" + config.getPort() + "/" + config.getDatabase() + "/" + config.getPassword() + "/" + config.getMaxConnection();
        if (pool == null || !settings.equals(poolSettings)) {
            closePool();
            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setMaxTotal(config.getMaxConnection());
            String password = StringUtils.isEmpty(config.getPassword()) ? null : config.getPassword();
            pool = new JedisPool(poolConfig, config.getHost(), config.getPort(), Protocol.DEFAULT_TIMEOUT, password, config.getDatabase());
            poolSettings = settings;
        }
        return pool.getResource();
    }

    /**
     * Closes the connections to the server and to the cluster. Calling it again does nothing.
     */
    public synchronized void close() {
        closePool();
        FineJedisClusterPool.close();
    }

    private void closePool() {
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }
}
