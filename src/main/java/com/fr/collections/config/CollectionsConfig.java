package com.fr.collections.config;

/**
 * Settings a collections client is initialised with.
 */
public class CollectionsConfig {

    private boolean redisEnable;
    private String keyPrefix = "";
    private String password = "";
    private int maxConnection;

    public void setRedisEnable(boolean redisEnable) {
        this.redisEnable = redisEnable;
    }

    /**
     * Put before every key the client writes, as the state service's store does.
     */
    public String getKeyPrefix() {
        return keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMaxConnection() {
        return maxConnection;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }
}
