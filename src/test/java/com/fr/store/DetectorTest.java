/*
 * Runs the store detectors against real redis-server processes: one plain server and a
 * three-master cluster, started once for the class by RedisServers. pingAndSet checks the settings
 * and stores them in StateServerConfig and the Redis configs; it returns false when it stores new
 * settings and true when the same settings were stored already. ping throws DetectorException for
 * settings that do not work. The real-time tests stop or pause nodes to make a node fail or the
 * node list time out. The tests share the persisted configuration, so each pingAndSet overwrites
 * what earlier ones stored.
 */
package com.fr.store;

import com.fr.locale.InterProviderFactory;
import com.fr.store.detector.Detector;
import com.fr.store.detector.assist.DefaultDetectorParameterCollection;
import com.fr.store.detector.assist.DetectorException;
import com.fr.store.detector.assist.DetectorParameterCollection;
import com.fr.store.detector.assist.RealTimeRedisClusterDetector;
import com.fr.store.detector.impl.RedisClusterDetector;
import com.fr.store.detector.impl.RedisDetector;
import com.fr.store.detector.impl.StandaloneDetector;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.store.impl.redis.accessor.FineJedisClusterPool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static com.fr.store.RedisServers.settings;
import static org.junit.Assert.*;

public class DetectorTest {

    private static int port;
    private static int[] clusterPorts;

    @BeforeClass
    public static void startServers() throws Exception {
        port = RedisServers.plain();
        clusterPorts = RedisServers.cluster();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        RedisServers.stop();
    }

    /**
     * A single host and a single Integer port, with an empty password, as cluster settings.
     */
    private static boolean pingAndSetCluster(int nodePort) throws Exception {
        return RedisClusterDetector.getInstance().pingAndSet(settings("hosts", Arrays.asList("127.0.0.1"),
                "ports", Arrays.asList(nodePort), "password", ""));
    }

    /**
     * Passes only on DetectorException; any other exception propagates and fails the test.
     */
    private static void assertRejected(Detector detector, DetectorParameterCollection collection) throws Exception {
        try {
            detector.ping(collection);
            fail();
        } catch (DetectorException expected) {
        }
    }

    @Test
    public void redisPingAndSetStoresTheSettings() throws Exception {
        // false here means new settings were stored.
        assertFalse(RedisDetector.getInstance().pingAndSet(settings("host", "127.0.0.1", "port", port, "password", "")));
        assertEquals("redis", StateServerConfig.getInstance().getType());
        assertTrue(StateServerConfig.getInstance().isShareMode());
        assertEquals(port, RedisConfig.getInstance().getPort());
        // The settings persist as a .ser file named after the config class in fr.config.dir.
        assertTrue(new File(System.getProperty("fr.config.dir"), RedisConfig.class.getName() + ".ser").isFile());
        // the same settings again are reported as configured already
        assertTrue(RedisDetector.getInstance().pingAndSet(settings("host", "127.0.0.1", "port", String.valueOf(port), "password", "")));
        assertTrue(RedisDetector.getInstance().testConnection());
        // The stored configuration gives the port back as an int.
        assertEquals(port, RedisDetector.getInstance().getStateServiceConfig().getConfig().get("port"));
    }

    @Test
    public void redisRejectsSettingsThatDoNotWork() throws Exception {
        // Rejected in turn: no parameters, a missing password, and a free port with no server.
        assertRejected(RedisDetector.getInstance(), new DefaultDetectorParameterCollection(false, null));
        assertRejected(RedisDetector.getInstance(), settings("host", "127.0.0.1", "port", port));
        assertRejected(RedisDetector.getInstance(), settings("host", "127.0.0.1", "port", RedisServers.freePort(), "password", ""));
        // the node holding the slot of the probe key, so that the cluster_enabled check rejects it
        assertRejected(RedisDetector.getInstance(), settings("host", "127.0.0.1", "port", clusterPorts[2], "password", ""));
    }

    @Test
    public void clusterPingAndSetStoresTheNodesAndListsTheCluster() throws Exception {
        // Only the seed node is stored, but the listed configuration holds all three masters found
        // through it.
        assertFalse(pingAndSetCluster(clusterPorts[0]));
        assertEquals("redis_cluster", StateServerConfig.getInstance().getType());
        assertEquals(Collections.singletonList(new HostAndPort("127.0.0.1", clusterPorts[0], "")), RedisClusterConfig.getInstance().getNodes());
        assertTrue(RedisClusterDetector.getInstance().testConnection());
        List<?> ports = (List<?>) RedisClusterDetector.getInstance().getStateServiceConfig().getConfig().get("ports");
        assertEquals(3, ports.size());
        assertTrue(ports.containsAll(Arrays.asList(clusterPorts[0], clusterPorts[1], clusterPorts[2])));
        // A plain server given as a cluster node is rejected.
        assertRejected(RedisClusterDetector.getInstance(), settings("hosts", Arrays.asList("127.0.0.1"),
                "ports", Arrays.asList(port), "password", ""));
    }

    @Test
    public void realTimeDetectorListsAFailedNodeWithTheErrorText() throws Exception {
        // A cluster of its own, so stopping a node here leaves clusterPorts working for the other
        // tests.
        int[] ports = RedisServers.cluster();
        pingAndSetCluster(ports[0]);
        RedisServers.stop(ports[2]);
        HostAndPort dead = new HostAndPort("127.0.0.1", ports[2], "");
        // the other masters take the node timeout to agree that it failed
        for (int i = 0; i < 150 && !RealTimeRedisClusterDetector.getInstance().detectClusterNodesLeft().contains(
                new redis.clients.jedis.HostAndPort("127.0.0.1", ports[2])); i++) {
            Thread.sleep(100);
        }
        Collection<HostAndPort> servers = RealTimeRedisClusterDetector.getInstance().refreshRedisClusterNodes();
        assertEquals(3, servers.size());
        assertTrue(servers.contains(dead));
        // Only the dead node carries the localized error text; the others have an empty result.
        for (HostAndPort server : servers) {
            assertEquals(server.equals(dead) ? InterProviderFactory.getProvider().getLocText(
                    "Fine-Core_Cluster_Status_Server_Redis_Cluster_Error") : "", server.getResult());
        }
    }

    @Test
    public void realTimeDetectorGivesBackItsConnectionWhenTheNodeListFails() throws Exception {
        pingAndSetCluster(clusterPorts[0]);
        // paused servers let the node list run into the client's timeout
        for (int nodePort : clusterPorts) {
            try (Jedis jedis = new Jedis("127.0.0.1", nodePort)) {
                // Pauses client commands on every node for 5000 ms.
                jedis.clientPause(5000);
            }
        }
        try {
            RealTimeRedisClusterDetector.getInstance().refreshRedisClusterNodes();
            fail();
        } catch (JedisConnectionException expected) {
        }
        try {
            RealTimeRedisClusterDetector.getInstance().detectClusterNodesLeft();
            fail();
        } catch (JedisConnectionException expected) {
        }
        // After both calls fail, no node's pool still has a connection borrowed.
        for (JedisPool pool : FineJedisClusterPool.getJedisCluster().getClusterNodes().values()) {
            assertEquals(0, pool.getNumActive());
        }
    }

    @Test
    public void standalonePingAndSetTurnsShareModeOff() throws Exception {
        // The standalone detector takes no parameters, so null is passed.
        StandaloneDetector.getInstance().pingAndSet(null);
        assertEquals("standalone", StateServerConfig.getInstance().getType());
        assertFalse(StateServerConfig.getInstance().isShareMode());
    }
}
