/*
 * Drives the state service between standalone memory, a plain Redis server, a Redis Cluster and a
 * type supplied by a plugin, checking where StateHubService tables keep their data. Setup starts
 * the servers, registers a health recorder and clinic, starts the component service and registers
 * the plugin listeners. Teardown stops the listeners, switches back to standalone and stops the
 * servers. Detectors store settings and switchTo applies the configured type; an unknown or failed
 * switch marks the service as crashed and sends data to StandaloneStore. The health tests run
 * StateServiceHealthDetector against a stopped server and an exhausted pool, and the last test
 * checks call limiter permits kept in Redis.
 */
package com.fr.store;

import com.fr.cluster.core.FineHealthDetails;
import com.fr.event.EventDispatcher;
import com.fr.health.assist.MessageCallLimiterUtils;
import com.fr.health.detector.DefaultHealthClinic;
import com.fr.health.detector.HealthDetectorAggregate;
import com.fr.health.factory.FineModuleHealthFactory;
import com.fr.health.recorder.DefaultHealthRecorder;
import com.fr.health.recorder.DefaultHealthStatusAggregate;
import com.fr.health.recorder.ModuleHealthUpdater;
import com.fr.message.impl.BaseMessagePoolImpl;
import com.fr.module.Module;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.injectable.PluginModule;
import com.fr.plugin.observer.PluginEventType;
import com.fr.store.assist.StateServiceHealthHelper;
import com.fr.store.detector.impl.RedisClusterDetector;
import com.fr.store.detector.impl.RedisDetector;
import com.fr.store.example.PluginHostExample;
import com.fr.store.fun.StateServiceComponentService;
import com.fr.store.health.StateServiceHealthDetector;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.store.impl.redis.RedisTemplate;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.fr.store.RedisServers.settings;
import static org.junit.Assert.*;

public class StateServiceTest {

    /**
     * The type stored in StateServerConfig for the plugin's state service.
     */
    private static final String PLUGIN_TYPE = "plugin_redis";
    private static final StateServiceComponentService SERVICE = StateServiceComponentService.getInstance();
    private static int port;
    private static int[] clusterPorts;

    @BeforeClass
    public static void start() throws Exception {
        port = RedisServers.plain();
        clusterPorts = RedisServers.cluster();
        // level() reads health details from this recorder.
        FineModuleHealthFactory.registerRecorder(new DefaultHealthRecorder(new ModuleHealthUpdater(new DefaultHealthStatusAggregate())));
        FineModuleHealthFactory.registerClinic(new DefaultHealthClinic(new HealthDetectorAggregate()));
        SERVICE.initComponent();
        StateServiceResourcePluginService.getInstance().registerResourceFromPlugin();
    }

    @AfterClass
    public static void stop() throws Exception {
        StateServiceResourcePluginService.getInstance().stopPluginListeners();
        SERVICE.switchTo("standalone");
        RedisServers.stop();
    }

    /**
     * pingAndSet stores the settings and the type; switchTo then applies that stored type.
     */
    private static void switchToRedis(int port) throws Exception {
        RedisDetector.getInstance().pingAndSet(settings("host", "127.0.0.1", "port", port, "password", ""));
        SERVICE.switchTo(StateServerConfig.getInstance().getType());
    }

    /**
     * The admin side stores the Redis server, then chooses the plugin's type.
     */
    private static void storeRedisUnderPluginType() throws Exception {
        RedisDetector.getInstance().pingAndSet(settings("host", "127.0.0.1", "port", port, "password", ""));
        // The type is changed inside a Configurations.update transaction, so the change is stored
        // in the configuration.
        Configurations.update(new WorkerAdaptor(StateServerConfig.class) {
            @Override
            public void run() {
                StateServerConfig.getInstance().setType(PLUGIN_TYPE);
            }
        });
    }

    private static boolean inRedis(String key) {
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            // Keys are stored as the config's prefix plus "table:key", for example
            // "switch_table:a".
            return jedis.exists(RedisConfig.getInstance().getTableNamePrefix() + key);
        }
    }

    /**
     * Runs the same sequence on any store: an alias groups keys, and delete removes a key from its
     * group.
     */
    private static void exercise(StateHubService table) {
        assertNull(table.get("a"));
        table.put("a", 1);
        table.put("b", "x", "group");
        table.put("c", 3, "group");
        assertEquals(1, (int) table.<Integer>get("a"));
        assertEquals(new HashSet<String>(Arrays.asList("b", "c")), table.keysOfSameAlias("group"));
        table.delete("b");
        assertNull(table.get("b"));
        assertEquals(new HashSet<String>(Arrays.asList("c")), table.keysOfSameAlias("group"));
    }

    @Test
    public void switchMovesEveryTableToTheConfiguredStore() throws Exception {
        // The table is taken before any switch, and the same object keeps working after each
        // switch.
        StateHubService table = StateHubManager.applyForService("switch_table");
        switchToRedis(port);
        exercise(table);
        assertTrue(inRedis("switch_table:a"));

        // The seed is the second node, yet a cluster client connected through the first node still
        // finds the key.
        RedisClusterDetector.getInstance().pingAndSet(settings("hosts", Arrays.asList("127.0.0.1"),
                "ports", Arrays.asList(String.valueOf(clusterPorts[1])), "password", ""));
        SERVICE.switchTo(StateServerConfig.getInstance().getType());
        exercise(table);
        try (JedisCluster cluster = new JedisCluster(new HostAndPort("127.0.0.1", clusterPorts[0]))) {
            assertTrue(cluster.exists(RedisConfig.getInstance().getTableNamePrefix() + "switch_table:a"));
        }

        SERVICE.switchTo("standalone");
        exercise(table);
        // StandaloneStore is read by table name and key.
        assertEquals(3, StandaloneStore.getInstance().get("switch_table", "c"));
        assertFalse(StateServiceHealthHelper.getInstance().isCrash());
    }

    @Test
    public void unknownTypeOrFailedSwitchFallsBackToStandalone() throws Exception {
        // An unknown type marks the service as crashed.
        SERVICE.switchTo("memcached");
        assertTrue(StateServiceHealthHelper.getInstance().isCrash());

        final int deadPort = RedisServers.freePort();
        // A free port has no server behind it, so the following switch to redis fails.
        Configurations.update(new WorkerAdaptor(RedisConfig.class) {
            @Override
            public void run() {
                RedisConfig.getInstance().setPort(deadPort);
            }
        });
        SERVICE.switchTo("standalone");
        SERVICE.switchTo("redis");
        assertTrue(StateServiceHealthHelper.getInstance().isCrash());
        // After the failed switch, a new table's data lands in StandaloneStore.
        StateHubManager.applyForService("failed_table").put("k", "v");
        assertEquals("v", StandaloneStore.getInstance().get("failed_table", "k"));
    }

    @Test
    public void pluginEventsRegisterSwitchAndFallBack() throws Exception {
        storeRedisUnderPluginType();
        PluginContext plugin = new PluginContext("redis-plugin");
        // The component is registered under ExtraCore; AfterRun then makes the plugin's type the
        // active store.
        plugin.getRuntime().add(PluginModule.ExtraCore, "StateServiceComponent", new PluginHostExample.PluginRedisComponent());
        StateHubService table = StateHubManager.applyForService("plugin_table");

        EventDispatcher.fire(PluginEventType.AfterRun, plugin);
        table.put("k", "v");
        assertTrue(inRedis("plugin_table:k"));
        // a plugin without a state service is not followed
        EventDispatcher.fire(PluginEventType.AfterForbid, new PluginContext("other"));
        assertTrue(StateServerConfig.getInstance().isShareMode());

        // AfterForbid turns share mode off but keeps the type, so writes go to StandaloneStore
        // until AfterActive turns it on again.
        EventDispatcher.fire(PluginEventType.AfterForbid, plugin);
        assertFalse(StateServerConfig.getInstance().isShareMode());
        assertEquals(PLUGIN_TYPE, StateServerConfig.getInstance().getType());
        table.put("k2", "v2");
        assertEquals("v2", StandaloneStore.getInstance().get("plugin_table", "k2"));
        EventDispatcher.fire(PluginEventType.AfterActive, plugin);
        assertTrue(StateServerConfig.getInstance().isShareMode());

        // After BeforeStop the plugin's type is gone, so switching to it marks a crash.
        EventDispatcher.fire(PluginEventType.BeforeStop, plugin);
        SERVICE.switchTo(PLUGIN_TYPE);
        assertTrue(StateServiceHealthHelper.getInstance().isCrash());
    }

    @Test
    public void pluginRunningBeforeTheModuleStartsIsTheStateServiceItStarts() throws Exception {
        // as before a start: no module listens to the plugin events yet
        StateServiceResourcePluginService.getInstance().stopPluginListeners();
        storeRedisUnderPluginType();
        PluginContext plugin = new PluginContext("early-plugin");
        plugin.getRuntime().add(PluginModule.ExtraCore, "StateServiceComponent", new PluginHostExample.PluginRedisComponent());
        EventDispatcher.fire(PluginEventType.AfterRun, plugin);

        // Starting the module picks up the plugin that is already running.
        Module module = new Module("StateService", new StateServiceActivator());
        module.start();
        try {
            StateHubManager.applyForService("early_plugin_table").put("k", "v");
            assertTrue(inRedis("early_plugin_table:k"));
            assertFalse(StateServiceHealthHelper.getInstance().isCrash());
        } finally {
            EventDispatcher.fire(PluginEventType.BeforeStop, plugin);
            module.stop();
            // Listeners are registered again for the later tests, as in start().
            StateServiceResourcePluginService.getInstance().registerResourceFromPlugin();
        }
    }

    /**
     * Returns null when the recorder has no StateServiceModule entry.
     */
    private static FineHealthDetails.Level level() {
        for (FineHealthDetails details : FineModuleHealthFactory.getRecorder().getHealthDetails()) {
            if (details.moduleType() == FineHealthDetails.Type.StateServiceModule) {
                return details.getLevel();
            }
        }
        return null;
    }

    @Test
    public void healthCheckRecordsAndRemindsOnceOnFailure() throws Exception {
        // A server of its own, so stopping it leaves the shared one running.
        int ownPort = RedisServers.plain();
        switchToRedis(ownPort);
        StateServiceHealthDetector detector = new StateServiceHealthDetector();
        detector.activeHealthDetect();
        assertEquals(FineHealthDetails.Level.HEALTH, level());

        RedisServers.stop(ownPort);
        try {
            // Once the server is down the detect call throws and the level becomes DEATH.
            detector.activeHealthDetect();
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(FineHealthDetails.Level.DEATH, level());
        int messages = BaseMessagePoolImpl.getInstance().getMessages().size();
        // Two fix calls add only one message to the pool.
        detector.activeHealthFix();
        detector.activeHealthFix();
        assertEquals(messages + 1, BaseMessagePoolImpl.getInstance().getMessages().size());
    }

    @Test
    public void healthCheckInterruptsAProbeStillBlockedAtItsTimeout() throws Exception {
        switchToRedis(port);
        List<Jedis> held = new ArrayList<Jedis>();
        try {
            // every connection of the pool is taken, so the probe waits for one
            while (held.size() < RedisConfig.getInstance().getMaxConnection()) {
                held.add(RedisTemplate.getInstance().getResource());
            }
            // The detector still records HEALTH while the probe is blocked; the probe thread must
            // then end within 50 × 100 ms = 5 s.
            new StateServiceHealthDetector().activeHealthDetect();
            assertEquals(FineHealthDetails.Level.HEALTH, level());
            for (int i = 0; i < 50 && probeRunning(); i++) {
                Thread.sleep(100);
            }
            assertFalse(probeRunning());
        } finally {
            // Returned in finally, so the pool is usable in later tests.
            for (Jedis jedis : held) {
                jedis.close();
            }
        }
    }

    /**
     * Looks for the probe by name prefix among all live threads.
     */
    private static boolean probeRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("StateServiceHealthDetectThread")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void callLimiterKeepsItsPermitsInRedis() throws Exception {
        switchToRedis(port);
        // With these arguments the second call within the hour is refused; the permits live in
        // Redis under the call name, and reset allows a call again.
        assertTrue(MessageCallLimiterUtils.callFreqCheck("limited_call", TimeUnit.HOURS, 6));
        assertFalse(MessageCallLimiterUtils.callFreqCheck("limited_call", TimeUnit.HOURS, 6));
        assertTrue(inRedis("limited_call"));
        MessageCallLimiterUtils.resetFreqCheck("limited_call", TimeUnit.HOURS, 6);
        assertTrue(MessageCallLimiterUtils.callFreqCheck("limited_call", TimeUnit.HOURS, 6));
    }
}
