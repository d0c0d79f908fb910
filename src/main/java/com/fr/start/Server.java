package com.fr.start;

import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.health.activator.ModuleHealActivator;
import com.fr.io.ResourceSyncActivator;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.Module;
import com.fr.module.ModuleAttribute;
import com.fr.stable.lifecycle.FineLifecycleFatalError;
import com.fr.store.StateServiceActivator;

import java.util.concurrent.CountDownLatch;

/**
 * Starts the server node: takes its settings, builds the module tree, starts it and stops it
 * in reverse order when the JVM shuts down (SIGTERM, Ctrl-C).
 * <p>
 * Settings are system properties (fr.work.dir, fr.config.dir, fr.http.port, fr.cluster.*); an
 * argument of the form name=value sets the property of that name.
 */
public class Server {

    private static final String[] SETTINGS = {"fr.work.dir", "fr.config.dir", "fr.http.port", "fr.cluster.mode",
            "fr.cluster.bind_addr", "fr.cluster.port", "fr.cluster.initial_hosts"};

    public static void main(String[] args) throws InterruptedException {
        for (String arg : args) {
            int index = arg.indexOf('=');
            if (index <= 0) {
                throw new IllegalArgumentException("Argument " + arg + " is not of the form name=value");
            }
            System.setProperty(arg.substring(0, index), arg.substring(index + 1));
        }
        for (String setting : SETTINGS) {
            if (System.getProperty(setting) != null) {
                FineLoggerFactory.getLogger().info("Setting {}={}", setting, System.getProperty(setting));
            }
        }

        final Module root = buildModuleTree();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                FineLoggerFactory.getLogger().info("Server stopping.");
                root.stop();
                FineLoggerFactory.getLogger().info("Server stopped.");
                stopped.countDown();
            }
        }, "ServerShutdown"));

        try {
            root.start();
        } catch (FineLifecycleFatalError e) {
            FineLoggerFactory.getLogger().error("Server start failed: {}", e.getMessage());
            System.exit(1);
        }
        FineLoggerFactory.getLogger().info("Server started.");
        stopped.await();
    }

    /**
     * The module tree. Sub-modules start in the order they are added here and stop in reverse.
     */
    static Module buildModuleTree() {
        Module root = new Module("Server", new Activator() {
            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }
        });
        // health first: the cluster member module reads the health recorder, and the node beat
        // writes to the state service
        root.addSub(sub("ModuleHealth", new ModuleHealActivator()));
        root.addSub(sub("StateService", new StateServiceActivator()));
        root.addSub(sub("ClusterMember", new ClusterMemberModule()));
        root.addSub(sub("ResourceSync", new ResourceSyncActivator()));
        return root;
    }

    private static Module sub(String name, Activator activator) {
        return new Module(name, activator).setAttribute(ModuleAttribute.AutoInvokeByParent, "true");
    }
}
