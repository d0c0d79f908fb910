package com.fr.store.impl.redis;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * The Redis server of the "redis" state service. The table name prefix also applies to the Redis
 * Cluster service. expireStateRemoveInterval is in milliseconds: at most that often the store
 * drops the keys of expired entries from its table indexes.
 */
public class RedisConfig extends DefaultConfiguration {

    private Conf<String> host = Holders.simple("");
    private Conf<Integer> port = Holders.simple(6379);
    private Conf<String> password = Holders.simple("");
    private Conf<Integer> maxConnection = Holders.simple(64);
    private Conf<Integer> database = Holders.simple(0);
    private Conf<String> tableNamePrefix = Holders.simple("fine_state_");
    private Conf<Long> expireStateRemoveInterval = Holders.simple(60000L);

    public static RedisConfig getInstance() {
        return ConfigContext.getConfigInstance(RedisConfig.class);
    }

    public String getHost() {
        return host.get();
    }

    public void setHost(String host) {
        this.host.set(host);
    }

    public int getPort() {
        return port.get();
    }

    public void setPort(int port) {
        this.port.set(port);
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

    public int getDatabase() {
        return database.get();
    }

    public String getTableNamePrefix() {
        return tableNamePrefix.get();
    }

    public long getExpireStateRemoveInterval() {
        return expireStateRemoveInterval.get();
    }
}
