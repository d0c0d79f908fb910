/*
 * Keeps the same key layout and serialization as RedisStore, and overrides only its six storage
 * primitives. They go to the shared JedisCluster instead of a pooled single-node connection. No
 * connection is opened or closed per call here.
 */
package com.fr.store;

import com.fr.store.impl.redis.accessor.FineJedisClusterPool;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.util.SafeEncoder;

import java.util.Set;

/**
 * The store of the "redis_cluster" state service: the layout of RedisStore, kept in the Redis
 * Cluster of RedisClusterConfig.
 */
public class RedisClusterStore extends RedisStore {

    public RedisClusterStore(String tableNamePrefix, long expireStateRemoveInterval) {
        super(tableNamePrefix, expireStateRemoveInterval);
    }

    @Override
    protected void write(String key, byte[] value, long time) {
        if (time > 0) {
            // PSETEX takes the time in milliseconds. A plain SET leaves the key without an expiry
            // and clears any earlier one.
            cluster().psetex(SafeEncoder.encode(key), time, value);
        } else {
            cluster().set(SafeEncoder.encode(key), value);
        }
    }

    @Override
    protected byte[] read(String key) {
        return cluster().get(SafeEncoder.encode(key));
    }

    @Override
    protected void remove(String key) {
        cluster().del(key);
    }

    @Override
    protected void addMember(String set, String member) {
        cluster().sadd(set, member);
    }

    @Override
    protected void removeMembers(String set, String... members) {
        cluster().srem(set, members);
    }

    @Override
    protected Set<String> members(String set) {
        return cluster().smembers(set);
    }

    private JedisCluster cluster() {
        // The cluster is looked up on every call, so a pool rebuilt between calls is picked up.
        // While none is configured, every operation fails with IllegalStateException.
        JedisCluster cluster = FineJedisClusterPool.getJedisCluster();
        if (cluster == null) {
            throw new IllegalStateException("no redis cluster node configured");
        }
        return cluster;
    }
}
