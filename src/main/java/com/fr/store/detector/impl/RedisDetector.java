/*
 * Validates Redis connection settings that arrive as a parameter map and, on request, saves them
 * as the shared state-service configuration. pingAndSet and ping both run doDetector. It checks
 * the open flag, parses host, port and password into this singleton's fields, then opens a Jedis
 * connection. That connection authenticates, writes and deletes a probe key, pings, and rejects
 * servers with cluster mode on. pingAndSet then compares the parsed fields with the saved
 * RedisConfig and StateServerConfig values before writing them. Because the parsed values sit in
 * fields shared across these steps, both entry points are synchronized. testConnection checks the
 * already saved configuration instead of the parsed fields.
 */
package com.fr.store.detector.impl;

import com.fr.config.Configuration;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.store.StateServerConfig;
import com.fr.store.detector.Detector;
import com.fr.store.detector.assist.DefaultDetectorParameterCollection;
import com.fr.store.detector.assist.DetectorException;
import com.fr.store.detector.assist.DetectorParameterCollection;
import com.fr.store.detector.utils.DetectorUtils;
import com.fr.store.impl.redis.RedisConfig;
import redis.clients.jedis.Jedis;
import com.fr.transaction.Configurations;
import com.fr.transaction.Worker;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RedisDetector implements Detector {

    /**
     * Type key matched by accept and written to StateServerConfig when settings are saved.
     */
    private static final String REDIS = "redis";
    /**
     * Used as both key and value of the probe entry that connectionCheck writes and then deletes.
     */
    private static final String HI_FINE = "HI FINE!";
    private static final String OK = "OK";
    /**
     * Property name looked up in the server's INFO output; a value equal to CLUSTER_ENABLED_FLAG
     * means the server runs in cluster mode.
     */
    private static final String CLUSTER_ENABLED = "cluster_enabled";
    private static final String CLUSTER_ENABLED_FLAG = "1";
    private static final String REDIS_CLUSTER_INFO_SECTION = "Cluster";
    private static final String HOST_CONF_KEY = "host";
    private static final String PORT_CONF_KEY = "port";
    private static final String PWD_CONF_KEY = "password";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile RedisDetector instance = null;
    /**
     * host, port and password hold the values from the most recent parseParameters call.
     * testNewConnection, duplicateCheck and setStateServiceConfig read them in that order.
     */
    private String host = "";
    private int port = 0;
    private String password = "";

    private RedisDetector(){

    }

    /**
     * Double-checked locking: the second null test inside the class monitor stops two threads that
     * both saw null from creating two instances.
     */
    public static RedisDetector getInstance() {
        if (instance == null) {
            synchronized (RedisDetector.class) {
                if (instance == null) {
                    instance = new RedisDetector();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean accept(String type) {
        return REDIS.equals(type);
    }

    @Override
    public String getType() {
        return REDIS;
    }

    @Override
    public Detector build() {
        return getInstance();
    }

    /**
     * 获取redis的连接信息，用于回显
     * 密码不回显
     */
    @Override
    public DetectorParameterCollection getStateServiceConfig() {
        // Host and port are read from the saved RedisConfig, not from the last parsed fields, so
        // the map shows what is stored.
        DetectorParameterCollection collection = new DefaultDetectorParameterCollection();
        Map config = new HashMap();
        config.put(HOST_CONF_KEY, RedisConfig.getInstance().getHost());
        config.put(PORT_CONF_KEY, RedisConfig.getInstance().getPort());
        collection.setConfig(config);
        return collection;
    }

    /**
     * Returns true only when the parsed host, port and password equal the saved ones and the saved
     * type is already redis in share mode. For example, the same address with type standalone
     * gives false. Any failed check throws before anything is compared or written.
     */
    @Override
    public synchronized boolean pingAndSet(DetectorParameterCollection collection) throws Exception {
        //ping集群之前必须为开
        doDetector(collection);
        //先与当前配置对比，须在写入配置之前
        boolean duplicate = duplicateCheck();
        //注入
        setStateServiceConfig();
        //返回新配置是否与当前配置相同
        return duplicate;
    }

    /**
     * Unlike testNewConnection, exceptions from Jedis or the checks propagate to the caller here
     * rather than becoming false.
     */
    @Override
    public boolean testConnection() throws Exception {

        String password = RedisConfig.getInstance().getPassword();
        Jedis jedis = null;
        try {
            jedis = new Jedis(RedisConfig.getInstance().getHost(), RedisConfig.getInstance().getPort());
            // connectionCheck returns true or throws, so clusterNodeCheck runs whenever the basic
            // connection works.
            return connectionCheck(jedis, password) && clusterNodeCheck(jedis);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    /**
     * Writes nothing to configuration, but still overwrites the parsed host, port and password
     * fields.
     */
    @Override
    public synchronized void ping(DetectorParameterCollection collection) throws Exception {
        doDetector(collection);
    }

    /**
     * Each failed step logs its own message and throws a DetectorException with no message, so
     * callers see one exception type for every failure.
     */
    private void doDetector(DetectorParameterCollection collection) throws Exception {

        if (!collection.isOpen()) {
            FineLoggerFactory.getLogger().error("cannot test ping redis, while setting state service closed");
            throw new DetectorException();
        }

        if (!parseParameters(collection.getConfig())) {
            FineLoggerFactory.getLogger().error("state service configure exists wrong information, please check up configures");
            throw new DetectorException();
        }

        if (!testNewConnection()) {
            FineLoggerFactory.getLogger().error("fail to test connect redis state service");
            throw new DetectorException();
        }

    }

    /**
     * All three keys must be present, or nothing is parsed and false is returned. A map lacking
     * the password key fails even if host and port are valid. Host and password are cast to
     * String; the port value is converted by DetectorUtils.
     */
    private boolean parseParameters(Map configs) {
        //解析并校验是否有内容
        if (configs.containsKey(HOST_CONF_KEY) && configs.containsKey(PORT_CONF_KEY) && configs.containsKey(PWD_CONF_KEY)) {
            host = (String) configs.get(HOST_CONF_KEY);
            port = DetectorUtils.getIntegerByObject(configs.get(PORT_CONF_KEY));
            if ("********".equals(configs.get(PWD_CONF_KEY))) {
                //脱敏占位符表示密码未改动，沿用已保存的密码
                password = RedisConfig.getInstance().getPassword();
            } else {
                password = (String) configs.get(PWD_CONF_KEY);
            }
            return true;
        }
        return false;
    }

    /**
     * 测试新填写的连接信息是否可以成功连上Redis服务
     */
    private boolean testNewConnection() throws Exception {
        Jedis jedis = null;
        try {
            jedis = new Jedis(host, port);
            return connectionCheck(jedis, password) && clusterNodeCheck(jedis);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    /**
     * A null or empty password skips AUTH. Returns true or throws; it never returns false.
     */
    private boolean connectionCheck(Jedis jedis, String password) throws DetectorException {

        if (StringUtils.isNotEmpty(password)) {
            //登录验证
            jedis.auth(password);
        }

        //写入测试值，写入成功则删除
        if (OK.equals(jedis.set(HI_FINE, HI_FINE))) {
            // Runs only when SET replies OK; otherwise no delete is attempted.
            jedis.del(HI_FINE);
        }

        if (!"PONG".equals(jedis.ping())) {
            throw new DetectorException("single redis server can not ping");
        }
        return true;
    }

    private boolean clusterNodeCheck(Jedis jedis) throws DetectorException {

        // The Cluster section holds lines such as cluster_enabled:1. Properties.load accepts ':'
        // as a separator, so that line yields key cluster_enabled with value 1.
        String info = jedis.info(REDIS_CLUSTER_INFO_SECTION);
        Properties properties = new Properties();
        String clusterEnabled = StringUtils.EMPTY;
        try {
            properties.load(new StringReader(info));
            if (properties.containsKey(CLUSTER_ENABLED)) {
                clusterEnabled = (String) properties.get(CLUSTER_ENABLED);
            }
        } catch (Exception e) {
            // A parse failure is only logged, so clusterEnabled stays empty and the server counts
            // as not clustered.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        //如果 cluster_enabled = 1 则说明此服务器为集群模式，不可以使用
        if (StringUtils.equals(clusterEnabled, CLUSTER_ENABLED_FLAG)) {
            throw new DetectorException("single redis server can not config redis cluster node");
        }

        return true;
    }

    /**
     * Must run before setStateServiceConfig, since after the write every comparison would be
     * against the just-saved values.
     */
    private boolean duplicateCheck() {
        return StringUtils.equals(password, RedisConfig.getInstance().getPassword()) && StringUtils.equals(host, RedisConfig.getInstance().getHost()) && port == RedisConfig.getInstance().getPort()
                && StringUtils.equals(REDIS, StateServerConfig.getInstance().getType())
                && StateServerConfig.getInstance().isShareMode();
    }

    private void setStateServiceConfig() {
        // The Worker's run applies all five settings inside one Configurations.update. targets
        // names both configuration classes that run modifies.
        Configurations.update(new Worker() {
            @Override
            public void run() {
                RedisConfig.getInstance().setHost(host);
                RedisConfig.getInstance().setPort(port);
                RedisConfig.getInstance().setPassword(password);
                StateServerConfig.getInstance().setShareMode(true);
                StateServerConfig.getInstance().setType(REDIS);
            }

            @Override
            public Class<? extends Configuration>[] targets() {
                return new Class[]{StateServerConfig.class, RedisConfig.class};
            }
        });
    }
}
