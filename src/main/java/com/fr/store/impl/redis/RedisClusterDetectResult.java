package com.fr.store.impl.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of the Redis Cluster found by the last detection.
 */
public class RedisClusterDetectResult {

    private static final RedisClusterDetectResult INSTANCE = new RedisClusterDetectResult();

    private final List<HostAndPort> servers = new ArrayList<HostAndPort>();

    public static RedisClusterDetectResult getInstance() {
        return INSTANCE;
    }

    private RedisClusterDetectResult() {
    }

    public synchronized void clear() {
        servers.clear();
    }

    public synchronized void add(HostAndPort server) {
        servers.add(server);
    }

    /**
     * @return a copy of the nodes found
     */
    public synchronized List<HostAndPort> getServers() {
        return new ArrayList<HostAndPort>(servers);
    }
}
