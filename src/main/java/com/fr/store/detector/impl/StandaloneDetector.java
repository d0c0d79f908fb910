/*
 * Handles the standalone state-service type, which needs no connection test. pingAndSet turns
 * share mode off and sets the type to standalone. ping does nothing, and testConnection always
 * reports false. getStateServiceConfig still reports the saved Redis host and port, so the shape
 * of its answer matches RedisDetector's.
 */
package com.fr.store.detector.impl;

import com.fr.config.Configuration;
import com.fr.store.StateServerConfig;
import com.fr.store.detector.Detector;
import com.fr.store.detector.assist.DefaultDetectorParameterCollection;
import com.fr.store.detector.assist.DetectorParameterCollection;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.transaction.Configurations;
import com.fr.transaction.Worker;

import java.util.HashMap;
import java.util.Map;

public class StandaloneDetector implements Detector {

    private static final String STANDALONE = "standalone";
    private static final String HOST_CONF_KEY = "host";
    private static final String PORT_CONF_KEY = "port";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile StandaloneDetector instance = null;

    private StandaloneDetector(){

    }

    public static StandaloneDetector getInstance() {
        if (instance == null) {
            synchronized (StandaloneDetector.class) {
                if (instance == null) {
                    instance = new StandaloneDetector();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean accept(String type) {
        return STANDALONE.equals(type);
    }

    @Override
    public String getType() {
        return STANDALONE;
    }

    @Override
    public Detector build() {
        return getInstance();
    }

    /**
     * standalone 不需要任何校验和获取信息，直接给要变更的状态服务类型赋值成功即可
     */
    @Override
    public boolean pingAndSet(DetectorParameterCollection collection) throws Exception {
        // Computed before the update, so it is true when share mode was already off, whatever the
        // stored type. The collection argument is ignored.
        boolean duplicate = !StateServerConfig.getInstance().isShareMode();
        // targets lists only StateServerConfig, so saved Redis host, port and password are left as
        // they are.
        Configurations.update(new Worker() {
            @Override
            public void run() {
                StateServerConfig.getInstance().setShareMode(false);
                StateServerConfig.getInstance().setType(STANDALONE);
            }

            @Override
            public Class<? extends Configuration>[] targets() {
                return new Class[]{StateServerConfig.class};
            }
        });

        return duplicate;
    }

    /**
     * Empty, so validating a switch to standalone can never fail.
     */
    @Override
    public void ping(DetectorParameterCollection collection) throws Exception {

    }

    @Override
    public DetectorParameterCollection getStateServiceConfig() {
        DetectorParameterCollection collection = new DefaultDetectorParameterCollection();
        Map config = new HashMap();
        config.put(HOST_CONF_KEY, RedisConfig.getInstance().getHost());
        config.put(PORT_CONF_KEY, RedisConfig.getInstance().getPort());
        collection.setConfig(config);
        return collection;
    }

    @Override
    public boolean testConnection() throws Exception {
        // Always false, since there is no server to reach.
        return false;
    }
}
