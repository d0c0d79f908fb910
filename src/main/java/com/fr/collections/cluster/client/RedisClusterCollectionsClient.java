/*
 * Turns a RedisClusterCollectionConfig into a Redisson cluster config built from the listed nodes.
 */
package com.fr.collections.cluster.client;

import com.fr.collections.config.CollectionsConfig;
import com.fr.collections.config.redis.RedisClusterCollectionConfig;
import com.fr.collections.config.redis.RedisClusterNode;
import com.fr.redisson.RedisClusterRedissonMode;
import org.redisson.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Collections kept in a Redis Cluster.
 */
public class RedisClusterCollectionsClient extends AbstractRedissonCollectionsClient {

    @Override
    protected Config toRedissonConfig(CollectionsConfig config) {
        // Any other CollectionsConfig type passed to init fails this cast with a
        // ClassCastException.
        RedisClusterCollectionConfig cluster = (RedisClusterCollectionConfig) config;
        List<String> addresses = new ArrayList<String>();
        for (RedisClusterNode node : cluster.getNodes()) {
            // Each node becomes a host:port string; for example, host "redis-a" with port 7000
            // gives "redis-a:7000".
            addresses.add(node.getHost() + ":" + node.getPort());
        }
        return RedisClusterRedissonMode.create(addresses, cluster.getPassword(), cluster.getMaxConnection());
    }
}
