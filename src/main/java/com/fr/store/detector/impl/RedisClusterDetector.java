/*
 * Detects, tests and saves a Redis cluster as the state service. getStateServiceConfig reports
 * live node status from RealTimeRedisClusterDetector. ping checks the submitted hosts, ports and
 * password. pingAndSet also checks them and then persists them. The submitted values go into the
 * singleton fields hosts, ports, password and nodes: parseParameters and testNewConnection fill
 * them, then duplicateCheck and setStateServiceConfig read them. That is why ping and pingAndSet
 * are synchronized. testConnection checks the stored configuration instead and leaves these fields
 * untouched.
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
import com.fr.store.detector.assist.RealTimeRedisClusterDetector;
import com.fr.store.detector.utils.DetectorUtils;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import org.apache.commons.collections4.CollectionUtils;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import com.fr.transaction.Configurations;
import com.fr.transaction.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedisClusterDetector implements Detector {
    private static final String REDIS_CLUSTER = "redis_cluster";
    private static final String HI_FINE = "HI FINE!";
    private static final String OK = "OK";
    private static final String HOSTS_CONF_KEY = "hosts";
    private static final String PORTS_CONF_KEY = "ports";
    private static final String PWD_CONF_KEY = "password";
    private static final String RESULT_CONF_KEY= "result";

    /**
     * Nodes that passed the last testNewConnection run, each with an empty result text. These are
     * what setStateServiceConfig persists.
     */
    private List<HostAndPort> nodes = new ArrayList<HostAndPort>();
    private List<String> hosts = new ArrayList<String>();
    private List<Integer> ports = new ArrayList<Integer>();
    private String password = StringUtils.EMPTY;
    private static volatile RedisClusterDetector instance;

    public static RedisClusterDetector getInstance() {
        if (instance == null) {
            synchronized (RedisClusterDetector.class) {
                if (instance == null) {
                    instance = new RedisClusterDetector();
                }
            }
        }
        return instance;
    }

    private RedisClusterDetector(){
    }

    @Override
    public boolean accept(String stateServiceType) {
        return REDIS_CLUSTER.equals(stateServiceType);
    }

    @Override
    public String getType() {
        return REDIS_CLUSTER;
    }

    @Override
    public Detector build() {
        return RedisClusterDetector.getInstance();
    }

    @Override
    public DetectorParameterCollection getStateServiceConfig() {
        // The servers are cast to List below, so the collection returned by
        // refreshRedisClusterNodes must be a List for the indexed reads to work.
        Collection<HostAndPort> servers = RealTimeRedisClusterDetector.getInstance().refreshRedisClusterNodes();
        List<String> hosts = new ArrayList<String>();
        List<Integer> ports = new ArrayList<Integer>();
        List<String> result = new ArrayList<String>();

        if (!CollectionUtils.isEmpty(servers)) {
            for (int i = 0; i < servers.size(); i++) {
                hosts.add(((List<HostAndPort>) servers).get(i).getHost());
                ports.add(((List<HostAndPort>) servers).get(i).getPort());
                result.add(((List<HostAndPort>) servers).get(i).getResult());
            }
        }
        // The three lists are parallel: index i of hosts, ports and result describes the same
        // node. An empty or null server collection gives three empty lists.
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(HOSTS_CONF_KEY, hosts);
        config.put(PORTS_CONF_KEY, ports);
        config.put(RESULT_CONF_KEY,result);
        DetectorParameterCollection collection = new DefaultDetectorParameterCollection();
        collection.setConfig(config);
        return collection;
    }

    @Override
    public synchronized boolean pingAndSet(DetectorParameterCollection collection) throws Exception {
        doDetector(collection);
        // The duplicate check runs before the save. Checked after it, the stored values would
        // always equal the submitted ones, so the result reports whether the submitted settings
        // were already the active ones.
        boolean res = duplicateCheck();
        setStateServiceConfig();
        return res;
    }

    @Override
    public synchronized void ping(DetectorParameterCollection collection) throws Exception {
        doDetector(collection);
    }

    private void doDetector(DetectorParameterCollection collection) throws Exception {
        // Each failed precondition is logged and then raises DetectorException, so later steps
        // only run with an open collection, parsed parameters and at least one reachable node.
        if (!collection.isOpen()) {
            FineLoggerFactory.getLogger().error("cannot test ping redis, while setting state service closed");
            throw new DetectorException();
        }
        if (!parseParameters(collection.getConfig())) {
            FineLoggerFactory.getLogger().error("state service configures exist wrong information, please check up configures");
            throw new DetectorException();
        }
        if (!testNewConnection()) {
            FineLoggerFactory.getLogger().error("fail to test connect redis cluster state service" );
            throw new DetectorException();
        }
    }

    private boolean parseParameters(Map<String, Object> map) {
        // All three keys must be present. Otherwise false is returned and the fields keep their
        // previous values.
        if (map.containsKey(HOSTS_CONF_KEY) && map.containsKey(PORTS_CONF_KEY) && map.containsKey(PWD_CONF_KEY)) {
            // hosts becomes the caller's list itself, while ports is rebuilt in place. This
            // converts each entry with getIntegerByObject, so values such as strings from a form
            // become Integers.
            hosts = (List<String>) map.get(HOSTS_CONF_KEY);
            ports.clear();
            for (Object objectPort : (List<Object>) map.get(PORTS_CONF_KEY)) {
                ports.add(DetectorUtils.getIntegerByObject(objectPort));
            }
            // Only enforced when the JVM runs with assertions enabled. Without that, a shorter
            // ports list would make ports.get fail inside the connection loop.
            assert hosts.size() == ports.size();
            // a masked password keeps the stored one
            if ("********".equals(map.get(PWD_CONF_KEY))) {
                password = RedisClusterConfig.getInstance().getPassword();
            } else {
                password = (String) map.get(PWD_CONF_KEY);
            }
            return true;
        }
        return false;
    }

    private boolean testNewConnection() {
        boolean res = false;
        // nodes is cleared first, so it reflects only this run.
        nodes.clear();
        JedisPoolConfig poolConfig = generateJedisPoolConfig();
        JedisCluster jedisCluster = null;
        // Each host is tested on its own and failures are only logged. For hosts [a, b] where a
        // fails and b answers, nodes becomes [b] and the result is true, so a single reachable
        // node is enough.
        for (int i = 0; i < hosts.size(); i++) {
            try {
                redis.clients.jedis.HostAndPort hostAndPort = new redis.clients.jedis.HostAndPort(hosts.get(i), ports.get(i));
                if (StringUtils.isNotEmpty(password)) {
                    // Uses the Jedis constructor order: connection timeout 15000 ms, socket
                    // timeout 10000 ms, at most 5 attempts. The password variant is chosen only
                    // when the password is non-empty.
                    jedisCluster = new JedisCluster(hostAndPort, 15000, 10000, 5, password, poolConfig);
                } else {
                    jedisCluster = new JedisCluster(hostAndPort, 15000, 10000, 5, poolConfig);
                }
                checkClusterStatus(jedisCluster);
                nodes.add(new HostAndPort(hosts.get(i), ports.get(i),StringUtils.EMPTY));
                res = true;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("fail to test connect redis: {}:{}", hosts.get(i), ports.get(i));
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            } finally {
                if (jedisCluster != null) {
                    jedisCluster.close();
                    // Nulling after close keeps a later iteration's finally from closing this
                    // instance again if the next constructor throws.
                    jedisCluster = null;
                }
            }
        }
        return res;
    }

    private boolean duplicateCheck() {
        // Equal only if the password matches, the nodes match as collections regardless of order,
        // the stored type is redis_cluster, and share mode is already on.
        return StringUtils.equals(password, RedisClusterConfig.getInstance().getPassword())
                && CollectionUtils.isEqualCollection(nodes, RedisClusterConfig.getInstance().getNodes())
                && StringUtils.equals(REDIS_CLUSTER, StateServerConfig.getInstance().getType())
                && StateServerConfig.getInstance().isShareMode();
    }

    private void setStateServiceConfig() {
        // Writes nodes, password, share mode and type in one update that targets both
        // configuration classes.
        Configurations.update(new Worker() {
            @Override
            public void run() {
                RedisClusterConfig.getInstance().setNodes(nodes);
                RedisClusterConfig.getInstance().setPassword(password);
                StateServerConfig.getInstance().setShareMode(true);
                StateServerConfig.getInstance().setType(REDIS_CLUSTER);
            }

            @Override
            public Class<? extends Configuration>[] targets() {
                return new Class[]{StateServerConfig.class, RedisClusterConfig.class};
            }
        });
    }

    private void checkClusterStatus(JedisCluster jedisCluster) throws Exception {
        // The probe key is written and, on an OK reply, removed again. A refused write does not
        // fail the check by itself; the echo below decides.
        if (OK.equals(jedisCluster.set(HI_FINE, HI_FINE))) {
            jedisCluster.del(HI_FINE);
        }
        if (!HI_FINE.equals(jedisCluster.echo(HI_FINE))) {
            throw new DetectorException("jedisCluster responses exception");
        }
    }

    private JedisPoolConfig generateJedisPoolConfig() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // Each test cluster pool holds at most one connection and keeps none idle. A borrower
        // waits up to 2000 ms, and each borrowed connection is validated first.
        poolConfig.setMaxIdle(0);
        poolConfig.setMaxTotal(1);
        poolConfig.setMinIdle(0);
        poolConfig.setMaxWaitMillis(2000);
        poolConfig.setTestOnBorrow(true);
        return poolConfig;
    }

    @Override
    public boolean testConnection() {
        boolean res = false;
        // Reads the stored configuration, not the values last submitted through ping.
        String nowPassword = RedisClusterConfig.getInstance().getPassword();
        List<HostAndPort> nowAllNodes = RedisClusterConfig.getInstance().getNodes();
        List<String> nowHosts = new ArrayList<String>();
        List<Integer> nowPorts = new ArrayList<Integer>();

        // With no stored nodes the loop never runs and the method returns false.
        if (!CollectionUtils.isEmpty(nowAllNodes)) {
            for (int i = 0; i < nowAllNodes.size(); i++) {
                nowHosts.add(nowAllNodes.get(i).getHost());
                nowPorts.add(nowAllNodes.get(i).getPort());
            }
        }
        JedisPoolConfig poolConfig = generateJedisPoolConfig();
        JedisCluster jedisCluster = null;
        for (int i = 0; i < nowHosts.size(); i++) {
            try {
                redis.clients.jedis.HostAndPort hostAndPort = new redis.clients.jedis.HostAndPort(nowHosts.get(i), nowPorts.get(i));
                if (StringUtils.isNotEmpty(nowPassword)) {
                    jedisCluster = new JedisCluster(hostAndPort, 15000, 10000, 5, nowPassword, poolConfig);
                } else {
                    jedisCluster = new JedisCluster(hostAndPort, 15000, 10000, 5, poolConfig);
                }
                checkClusterStatus(jedisCluster);
                res = true;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("fail to test connect redis: {} : {}",nowHosts.get(i), nowPorts.get(i));
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
                // Unlike testNewConnection, the first unreachable node ends the test with false,
                // so true means every stored node passed.
                return false;
            }finally{
                if(jedisCluster!=null){
                    jedisCluster.close();
                }
            }
        }
        return res;
    }
}
