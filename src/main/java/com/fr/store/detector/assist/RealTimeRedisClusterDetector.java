/*
 * Reads a Redis cluster's live node list and sorts it into running and failed nodes for status
 * display and failure detection. Each query borrows the connection for slot 1 from the pooled
 * JedisCluster and runs CLUSTER NODES. It then parses each output line for its first IPv4:port
 * pair, keeping every line or only lines containing "fail". refreshRedisClusterNodes rebuilds the
 * shared RedisClusterDetectResult from both sets. detectClusterNodesLeft returns just the failed
 * set.
 */
package com.fr.store.detector.assist;

import com.fr.locale.InterProviderFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.store.detector.utils.DetectorUtils;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterDetectResult;
import com.fr.store.impl.redis.accessor.FineJedisClusterPool;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * this class is an assist of real-time state services detector for redis cluster
 */
public class RealTimeRedisClusterDetector {
    // reg expression of IpAndPort such as 203.0.113.1:6379
    private static final String IP_AND_PORT_REGEX = "((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}" +
            "(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]):(6553[0-5]|655[0-2][0-9]{1}|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{0,3})";
    private static final String LINE_FEED = "\n";
    private static final String COLON_SEPARATOR = ":";
    private static final String FAIL_MARK = "fail";

    /**
     * Volatile with the double check in getInstance gives one fully constructed instance across
     * threads.
     */
    private static volatile RealTimeRedisClusterDetector instance;

    private RealTimeRedisClusterDetector() {
    }

    public static RealTimeRedisClusterDetector getInstance() {
        if (instance == null) {
            synchronized (RealTimeRedisClusterDetector.class) {
                if (instance == null) {
                    instance = new RealTimeRedisClusterDetector();
                }
            }
        }
        return instance;
    }

    public Collection<HostAndPort> refreshRedisClusterNodes() {
        // A null cluster from the pool yields empty sets from both helpers, and the result is then
        // cleared and left empty.
        JedisCluster jedisCluster = FineJedisClusterPool.getJedisCluster();
        Set<redis.clients.jedis.HostAndPort> allNodeSet = getJedisClusterNodesAll(jedisCluster);
        //all nodes likely be include failed nodes,so...
        Set<redis.clients.jedis.HostAndPort> failedNodeSet = getJedisClusterNodesFailed(jedisCluster);
        // Every line matches the empty mark, so failed nodes also appear in the full set. Removing
        // them leaves only running nodes, and each node is listed once with one status.
        allNodeSet.removeAll(failedNodeSet);


        // The shared result is cleared before refilling, so nodes that have left the cluster
        // disappear from the previous listing.
        RedisClusterDetectResult.getInstance().clear();
        for (redis.clients.jedis.HostAndPort hostAndPort : allNodeSet) {
            // all running
            RedisClusterDetectResult.getInstance().add(new HostAndPort(hostAndPort.getHost(), hostAndPort.getPort(),StringUtils.EMPTY));
        }
        for (redis.clients.jedis.HostAndPort hostAndPort : failedNodeSet) {
            // failed nodes
            RedisClusterDetectResult.getInstance().add(new HostAndPort(
                    hostAndPort.getHost(),
                    hostAndPort.getPort(),
                    InterProviderFactory.getProvider().getLocText("Fine-Core_Cluster_Status_Server_Redis_Cluster_Error")));
        }
        // Returns the shared result's server collection rather than a fresh copy built here.
        return RedisClusterDetectResult.getInstance().getServers();
    }

    public Set<redis.clients.jedis.HostAndPort> detectClusterNodesLeft() {
        return getJedisClusterNodesFailed(FineJedisClusterPool.getJedisCluster());
    }


    private Set<redis.clients.jedis.HostAndPort> getJedisClusterNodesAll(JedisCluster jedisCluster) {
        Set<redis.clients.jedis.HostAndPort> result = new HashSet<redis.clients.jedis.HostAndPort>();
        if (jedisCluster != null) {
            // Slot 1 is only used to obtain some node connection; CLUSTER NODES reports the whole
            // cluster from any member.
            Jedis jedis = jedisCluster.getConnectionFromSlot(1);
            try {
                String clusterInfosNodes = jedis.clusterNodes();
                result = parseLocalNodes(clusterInfosNodes, StringUtils.EMPTY);
            } finally {
                // The borrowed connection is closed even if clusterNodes throws, which returns it
                // to the cluster's pool.
                jedis.close();
            }
        }
        return result;
    }

    /**
     * Closes the given connection after reading it, so the caller must not use that Jedis again.
     */
    public Set<redis.clients.jedis.HostAndPort> getJedisClusterNodesAll(Jedis jedis) {
        try {
            String clusterInfosNodes = jedis.clusterNodes();
            return parseLocalNodes(clusterInfosNodes, StringUtils.EMPTY);
        } finally {
            jedis.close();
        }
    }

    private Set<redis.clients.jedis.HostAndPort> getJedisClusterNodesFailed(JedisCluster jedisCluster) {
        Set<redis.clients.jedis.HostAndPort> failedNodes = new HashSet<redis.clients.jedis.HostAndPort>();
        if (jedisCluster != null) {
            Jedis jedis = jedisCluster.getConnectionFromSlot(1);
            try {
                String clusterInfosNodes = jedis.clusterNodes();
                failedNodes = parseLocalNodes(clusterInfosNodes, FAIL_MARK);
            } finally {
                jedis.close();
            }
            // Each failed node is logged on every call, including calls made only to refresh the
            // display.
            for (redis.clients.jedis.HostAndPort failedNode : failedNodes) {
                FineLoggerFactory.getLogger().error("Attention:redis cluster node "+failedNode.toString()+" were left. ");
            }
        }
        return failedNodes;
    }

    //get correct format data
    //ignore incorrect format data
    private Set<redis.clients.jedis.HostAndPort> parseLocalNodes(String clusterInfosNodes, String mark) {
        Set<redis.clients.jedis.HostAndPort> nodeSet = new HashSet<redis.clients.jedis.HostAndPort>();
        String[] pieces = clusterInfosNodes.split(LINE_FEED);
        for (String line : pieces) {
            // Any string contains the empty string, so an empty mark keeps every line. With "fail"
            // only lines containing that text are kept.
            if (line.contains(mark)) {
                String firstValid =  DetectorUtils.findFirstMatchString(IP_AND_PORT_REGEX,line);
                redis.clients.jedis.HostAndPort hostAndPort = DetectorUtils.findFirstIPAndPortFromString(firstValid, COLON_SEPARATOR);
                // Lines without a parsable address are dropped rather than failing the whole
                // parse.
                if (hostAndPort != null) {
                    nodeSet.add(hostAndPort);
                }
            }
        }
        return nodeSet;
    }
}
