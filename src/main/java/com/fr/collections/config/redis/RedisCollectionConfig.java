/*
 * Adds the host, port and database index of one Redis server to the shared collection settings,
 * for RedisCollectionsClient to pass to Redisson.
 */
package com.fr.collections.config.redis;

import com.fr.collections.config.CollectionsConfig;

/**
 * Collections kept in one Redis server.
 */
public class RedisCollectionConfig extends CollectionsConfig {

    private String host;
    private int port;
    /**
     * Stays 0 when never set, and that index is what goes to Redisson.
     */
    private int database;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDatabase() {
        return database;
    }

    public void setDatabase(int database) {
        this.database = database;
    }
}
