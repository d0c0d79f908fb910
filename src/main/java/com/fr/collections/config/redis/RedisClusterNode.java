/*
 * Holds the fixed host and port of one Redis Cluster node, which RedisClusterCollectionsClient
 * joins as host:port.
 */
package com.fr.collections.config.redis;

/**
 * One node of a Redis Cluster.
 */
public class RedisClusterNode {

    private final String host;
    private final int port;

    public RedisClusterNode(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
