/*
 * Holds the Redis Cluster settings as configuration holders, read through the one instance that
 * ConfigContext gives out: the node list (empty at first), the password (empty at first) and the
 * maximum connection count (64). FineJedisClusterPool reads all three settings on each call and
 * builds its client again once any of them changes.
 */
package com.fr.store.impl.redis;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

import java.util.ArrayList;
import java.util.List;

/**
 * The Redis Cluster of the "redis_cluster" state service: the nodes to reach it through.
 */
public class RedisClusterConfig extends DefaultConfiguration {

    private Conf<ArrayList<HostAndPort>> nodes = Holders.simple(new ArrayList<HostAndPort>());
    private Conf<String> password = Holders.simple("");
    private Conf<Integer> maxConnection = Holders.simple(64);

    public static RedisClusterConfig getInstance() {
        return ConfigContext.getConfigInstance(RedisClusterConfig.class);
    }

    /**
     * @return a copy of the configured nodes
     */
    public List<HostAndPort> getNodes() {
        // Only the list is copied; the HostAndPort elements in it are the same objects as the
        // stored ones.
        return new ArrayList<HostAndPort>(nodes.get());
    }

    public void setNodes(List<HostAndPort> nodes) {
        // Stores a copy, so later changes to the caller's list don't reach the stored value; a
        // null list throws NullPointerException.
        this.nodes.set(new ArrayList<HostAndPort>(nodes));
    }

    public String getPassword() {
        return password.get();
    }

    public void setPassword(String password) {
        this.password.set(password);
    }

    public int getMaxConnection() {
        return maxConnection.get();
    }
}
