/*
 * Starts and tracks redis-server processes for the store tests, keyed by port in one map, so stop
 * can end all of them or one. Each server keeps its files and log in one temp directory made at
 * class load; fr.work.dir points there unless already set, and plain sets fr.config.dir there too.
 * cluster starts three cluster-enabled servers, joins them with redis-cli --cluster create without
 * replicas, and waits until each reports cluster_state:ok. plain, cluster and both stop methods
 * are synchronized.
 */
package com.fr.store;

import com.fr.store.detector.assist.DefaultDetectorParameterCollection;
import com.fr.store.detector.impl.StandaloneDetector;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: redis-server processes on free loopback ports in a temp dir, and a fresh work and
 * configuration folder for the JVM.
 */
public class RedisServers {

    /**
     * Entries are added by start, removed by stop(port) and cleared by stop().
     */
    private static final Map<Integer, Process> PROCESSES = new HashMap<Integer, Process>();
    private static final File DIR;

    static {
        try {
            DIR = Files.createTempDirectory("store-test").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (System.getProperty("fr.work.dir") == null) {
            System.setProperty("fr.work.dir", new File(DIR, "work").getAbsolutePath());
        }
    }

    /**
     * The settings the admin side sends to a detector: key, value, key, value ...
     */
    static DefaultDetectorParameterCollection settings(Object... pairs) {
        Map<String, Object> config = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            config.put((String) pairs[i], pairs[i + 1]);
        }
        return new DefaultDetectorParameterCollection(true, config);
    }

    /**
     * @return the port of a new plain server
     */
    static synchronized int plain() throws Exception {
        // Every call sets the same folder, so stored configuration persists across calls.
        System.setProperty("fr.config.dir", new File(DIR, "config").getAbsolutePath());
        int port = freePort();
        start(port);
        return port;
    }

    /**
     * @return the ports of a new Redis Cluster of three masters, holding the slots in this order
     */
    static synchronized int[] cluster() throws Exception {
        int[] ports = {freePort(), freePort(), freePort()};
        List<String> command = new ArrayList<String>(Arrays.asList("redis-cli", "--cluster", "create"));
        for (int port : ports) {
            // Each node has its own config file name, because all nodes share the same directory;
            // the 3000 ms node timeout sets how fast a failure is agreed.
            start(port, "--cluster-enabled", "yes", "--cluster-config-file", "nodes-" + port + ".conf", "--cluster-node-timeout", "3000");
            command.add("127.0.0.1:" + port);
        }
        // No replicas makes three masters, and --cluster-yes accepts the slot plan without a
        // prompt.
        command.addAll(Arrays.asList("--cluster-replicas", "0", "--cluster-yes"));
        Process create = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(DIR, "create.log")).start();
        // A run longer than 60 s or a non-zero exit throws, naming the log file.
        if (!create.waitFor(60, TimeUnit.SECONDS) || create.exitValue() != 0) {
            throw new IllegalStateException("redis cluster create failed, see " + DIR + "/create.log");
        }
        for (int port : ports) {
            await(port, "cluster_state:ok");
        }
        return ports;
    }

    /**
     * Stops every server and configures the standalone state service again.
     */
    static synchronized void stop() throws Exception {
        // The state service is set back to standalone before the servers go away.
        StandaloneDetector.getInstance().pingAndSet(null);
        for (Process process : PROCESSES.values()) {
            process.destroy();
        }
        PROCESSES.clear();
    }

    static synchronized void stop(int port) throws Exception {
        // Kills the process and waits for it, so the port is down on return; a port not in the map
        // gives null and a NullPointerException.
        PROCESSES.remove(port).destroyForcibly().waitFor();
    }

    private static void start(int port, String... extra) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("redis-server", "--port", String.valueOf(port),
                "--bind", "127.0.0.1", "--dir", DIR.getAbsolutePath(), "--save", "", "--appendonly", "no"));
        command.addAll(Arrays.asList(extra));
        PROCESSES.put(port, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(DIR, "redis-" + port + ".log")).start());
        await(port, null);
    }

    private static void await(int port, String clusterState) throws Exception {
        // Retries for up to 300 × 100 ms = 30 s; connection errors before the server listens are
        // caught and retried.
        for (int i = 0; i < 300; i++) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                if ("PONG".equals(jedis.ping()) && (clusterState == null || jedis.clusterInfo().contains(clusterState))) {
                    return;
                }
            } catch (Exception e) {
                // not up yet
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("redis on port " + port + " not ready");
    }

    /**
     * A free port low enough for the cluster bus port (port + 10000).
     */
    static int freePort() throws Exception {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0)) {
                // The cluster bus port must stay within 65535, so a port under 55000 is needed;
                // for example 54999 gives bus port 64999. Higher ports are discarded and another
                // is drawn.
                if (socket.getLocalPort() < 55000) {
                    return socket.getLocalPort();
                }
            }
        }
    }
}
