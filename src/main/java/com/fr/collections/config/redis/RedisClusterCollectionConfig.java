/*
 * Adds to the shared collection settings the list of Redis Cluster nodes that
 * RedisClusterCollectionsClient turns into host:port addresses.
 */
package com.fr.collections.config.redis;

import com.fr.collections.config.CollectionsConfig;

import java.util.List;

/**
 * Collections kept in a Redis Cluster.
 */
public class RedisClusterCollectionConfig extends CollectionsConfig {

    private List<RedisClusterNode> nodes;

    public List<RedisClusterNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<RedisClusterNode> nodes) {
        this.nodes = nodes;
    }
}
