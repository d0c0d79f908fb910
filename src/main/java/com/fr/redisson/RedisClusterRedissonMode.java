/*
 * Builds a Redisson cluster configuration, either from the stored cluster settings or from
 * explicit values.
 */
package com.fr.redisson;

import com.fr.stable.StringUtils;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.ReadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Redisson settings for the Redis Cluster of the state service.
 */
public class RedisClusterRedissonMode {

    public Config applyConfig() {
        RedisClusterConfig cluster = RedisClusterConfig.getInstance();
        List<String> addresses = new ArrayList<String>();
        for (HostAndPort node : cluster.getNodes()) {
            addresses.add(node.getHost() + ":" + node.getPort());
        }
        return create(addresses, cluster.getPassword(), cluster.getMaxConnection());
    }

    /**
     * @param addresses "host:port" of the known nodes; Redisson finds the rest
     */
    public static Config create(List<String> addresses, String password, int maxConnection) {
        Config config = new Config();
        ClusterServersConfig servers = config.useClusterServers();
        for (String address : addresses) {
            servers.addNodeAddress("redis://" + address);
        }
        // A null or empty password is passed as null, which Redisson treats as no password.
        servers.setPassword(StringUtils.isEmpty(password) ? null : password)
                .setMasterConnectionPoolSize(maxConnection)
                .setMasterConnectionMinimumIdleSize(1)
                .setSlaveConnectionMinimumIdleSize(1)
                .setReadMode(ReadMode.MASTER);
        return config;
    }
}
