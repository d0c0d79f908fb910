package com.fr.store.example;

import com.fr.event.EventDispatcher;
import com.fr.health.activator.ModuleHealActivator;
import com.fr.module.Activator;
import com.fr.module.Module;
import com.fr.module.ModuleAttribute;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.injectable.PluginModule;
import com.fr.plugin.observer.PluginEventType;
import com.fr.store.StateHubManager;
import com.fr.store.StateServerConfig;
import com.fr.store.StateServiceActivator;
import com.fr.store.assist.StateServiceHealthHelper;
import com.fr.store.detector.assist.DefaultDetectorParameterCollection;
import com.fr.store.detector.impl.RedisDetector;
import com.fr.store.fun.impl.RedisStateServiceComponent;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import redis.clients.jedis.Jedis;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the part of the plugin host, which this project does not hold: a plugin provides a state
 * service component (Redis under the plugin's own type "plugin_redis"), and the host fires the
 * plugin events with the plugin's context while the state service module runs.
 * <p>
 * Arguments: host port [password] of a running redis-server. Before and after, it stores those
 * settings through RedisDetector.pingAndSet as the admin side does, so a node started afterwards
 * with the same work directory runs on that Redis.
 */
public class PluginHostExample {

    private static final String PLUGIN_TYPE = "plugin_redis";
    private static final String TABLE = "plugin_example_table";

    /**
     * The plugin's component.
     */
    public static class PluginRedisComponent extends RedisStateServiceComponent {
        @Override
        public boolean accept(String type) {
            return PLUGIN_TYPE.equals(type);
        }

        @Override
        public String getType() {
            return PLUGIN_TYPE;
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        String password = args.length > 2 ? args[2] : "";
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("host", host);
        settings.put("port", port);
        settings.put("password", password);
        RedisDetector.getInstance().pingAndSet(new DefaultDetectorParameterCollection(true, settings));
        print("admin stored redis " + host + ":" + port);

        Module root = new Module("Example", new Activator() {
            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }
        });
        root.addSub(new Module("ModuleHealth", new ModuleHealActivator()).setAttribute(ModuleAttribute.AutoInvokeByParent, "true"));
        root.addSub(new Module("StateService", new StateServiceActivator()).setAttribute(ModuleAttribute.AutoInvokeByParent, "true"));
        root.start();
        print("state service module started");

        Configurations.update(new WorkerAdaptor(StateServerConfig.class) {
            @Override
            public void run() {
                StateServerConfig.getInstance().setType(PLUGIN_TYPE);
            }
        });
        print("admin chose the plugin's type " + PLUGIN_TYPE);

        PluginContext plugin = new PluginContext("redis-state-plugin");
        plugin.getRuntime().add(PluginModule.ExtraCore, "StateServiceComponent", new PluginRedisComponent());
        EventDispatcher.fire(PluginEventType.AfterRun, plugin);
        print("plugin AfterRun");
        EventDispatcher.fire(PluginEventType.AfterForbid, plugin);
        print("plugin AfterForbid");
        EventDispatcher.fire(PluginEventType.AfterActive, plugin);
        print("plugin AfterActive");
        EventDispatcher.fire(PluginEventType.AfterRun, plugin);
        print("plugin AfterRun");
        EventDispatcher.fire(PluginEventType.BeforeStop, plugin);
        print("plugin BeforeStop");

        RedisDetector.getInstance().pingAndSet(new DefaultDetectorParameterCollection(true, settings));
        print("admin stored redis again");
        root.stop();
    }

    /**
     * Prints the configuration and where a state table write lands now.
     */
    private static void print(String step) {
        String key = "written after: " + step;
        StateHubManager.applyForService(TABLE).put(key, step);
        boolean inRedis;
        try (Jedis jedis = new Jedis(RedisConfig.getInstance().getHost(), RedisConfig.getInstance().getPort())) {
            if (!RedisConfig.getInstance().getPassword().isEmpty()) {
                jedis.auth(RedisConfig.getInstance().getPassword());
            }
            inRedis = jedis.exists(RedisConfig.getInstance().getTableNamePrefix() + TABLE + ":" + key);
        }
        System.out.println("== " + step + ": configured type=" + StateServerConfig.getInstance().getType()
                + ", share mode=" + StateServerConfig.getInstance().isShareMode()
                + ", crash=" + StateServiceHealthHelper.getInstance().isCrash()
                + ", state table write in Redis=" + inRedis);
    }
}
