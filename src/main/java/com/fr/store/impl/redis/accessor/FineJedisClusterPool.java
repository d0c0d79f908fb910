/*
 * Keeps one static JedisCluster client for the nodes of RedisClusterConfig. Each getJedisCluster
 * call renders the nodes, password and maximum connections into a settings string; when no client
 * exists or the string differs from the one the client was built from, it closes that client and
 * builds a new one. Both methods are synchronized on the class, so a rebuild and a close never
 * interleave; RedisTemplate.close also calls close.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.stable.StringUtils;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The shared client of the Redis Cluster of RedisClusterConfig, built on first use and built again
 * when the settings changed.
 */
public class FineJedisClusterPool {

    /**
     * Passed to JedisCluster as its maximum number of attempts for a command.
     */
    private static final int MAX_ATTEMPTS = 5;

    private static JedisCluster cluster;
    /**
     * The settings string the current client was built from; close leaves it as it is, but the
     * null client alone forces a rebuild.
     */
    private static String clusterSettings;

    private FineJedisClusterPool() {
    }

    /**
     * @return the client, null when no node is configured
     */
    public static synchronized JedisCluster getJedisCluster() {
        RedisClusterConfig config = RedisClusterConfig.getInstance();
        List<HostAndPort> nodes = config.getNodes();
        // With no nodes it returns null and leaves any client built for earlier nodes open until
        // close is called.
        if (nodes.isEmpty()) {
            return null;
        }
        String settings = nodes + "/" + config.getPassword() + "/" + config.getMaxConnection();
        if (cluster == null || !settings.equals(clusterSettings)) {
            close();
            // The Jedis HostAndPort compares host and port, so duplicate nodes collapse into one
            // address in the set.
            Set<redis.clients.jedis.HostAndPort> addresses = new HashSet<redis.clients.jedis.HostAndPort>();
            for (HostAndPort node : nodes) {
                addresses.add(new redis.clients.jedis.HostAndPort(node.getHost(), node.getPort()));
            }
            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setMaxTotal(config.getMaxConnection());
            // An empty password is handed to Jedis as null, meaning no password.
            String password = StringUtils.isEmpty(config.getPassword()) ? null : config.getPassword();
            // The Jedis default timeout is used both as the connection timeout and as the socket
            // timeout.
            cluster = new JedisCluster(addresses, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, MAX_ATTEMPTS, password, poolConfig);
            clusterSettings = settings;
        }
        return cluster;
    }

    /**
     * Calling it again does nothing.
     */
    public static synchronized void close() {
        if (cluster != null) {
            cluster.close();
            // Clearing the field makes the next getJedisCluster build a fresh client even when the
            // settings are unchanged.
            cluster = null;
        }
    }
}
