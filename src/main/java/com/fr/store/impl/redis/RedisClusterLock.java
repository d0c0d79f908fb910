package com.fr.store.impl.redis;

import com.fr.store.Lock;

/**
 * The lock that goes with the Redis Cluster store.
 */
public class RedisClusterLock implements Lock {
}
