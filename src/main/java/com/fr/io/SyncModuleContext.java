/*
 * Static control point for the resource component stack (architecture context, cache and file
 * sync) started through ComponentsLauncher. Components are chosen from configuration and combined
 * as a sum of power values, which the launcher starts or stops as one mode. A volatile build
 * status is UNCOMPLETED while components change and COMPLETED afterwards, and each change fires
 * BUILD_COMPLETED with whether it is now complete. The cache mode and calibration node setters
 * update configuration in a transaction and notify the cluster only when the value really changed.
 */
package com.fr.io;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.event.EventDispatcher;
import com.fr.io.arch.ArchContext;
import com.fr.io.base.events.SyncCacheEvents;
import com.fr.io.base.layer.Component;
import com.fr.io.base.layer.ComponentsLauncher;
import com.fr.io.base.rpc.ClusterResourceAssist;
import com.fr.io.cache.CacheContext;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.cache.config.ResourceCacheConfig;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.sync.SyncContext;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncModuleContext {

    /**
     * NEEDLESS until a build runs and again after destroy; it also stays NEEDLESS when build finds
     * nothing to start.
     */
    private static volatile BuildStatus buildStatus = BuildStatus.NEEDLESS;

    public static BuildStatus getBuildStatus() {
        return buildStatus;
    }

    public static boolean isBuildCompleted() {
        return buildStatus == BuildStatus.COMPLETED;
    }

    private static void setBuildStatus(BuildStatus status) {
        buildStatus = status;
        // The event carries only a boolean, so listeners get false for both UNCOMPLETED and
        // NEEDLESS.
        EventDispatcher.fire(SyncCacheEvents.BUILD_COMPLETED, isBuildCompleted());
    }

    /**
     * 启动核心组件
     * 只有所有组件都启动了，才能提供服务
     */
    public static void build() {
        int initialMod = getInitialMod();
        // When no component is needed, the status is left unchanged and no event fires.
        if (initialMod < 1) {
            return;
        }
        setBuildStatus(BuildStatus.UNCOMPLETED);
        ComponentsLauncher.startByMod(initialMod);
        setBuildStatus(BuildStatus.COMPLETED);
    }

    public static void destroy() {
        setBuildStatus(BuildStatus.UNCOMPLETED);
        // Stops the components that are running now, found by summing their powers, instead of
        // working them out again from configuration that may have changed since build.
        ComponentsLauncher.stopByMod(getWorkingMod());
        setBuildStatus(BuildStatus.NEEDLESS);
    }

    private static int getInitialMod() {
        // Example: a cluster node with a local repository and cache mode NONE gets FSYNC plus
        // ARCH, while a single node with cache mode NONE gets 0, so build does nothing.
        return 0
                + (shouldBuildArch() ? Component.ARCH.power() : 0)
                + (shouldCacheResource() ? Component.CACHE.power() : 0)
                + (shouldSyncResource() ? Component.FSYNC.power() : 0);
    }

    private static int getWorkingMod() {
        int sum = 0;
        for (Component component : ComponentsLauncher.collectComponents()) {
            sum += component.power();
        }
        return sum;
    }

    public static ArchContext getArchContext() {
        return (ArchContext) ComponentsLauncher.getLayer(Component.ARCH).entrance();
    }

    public static CacheContext getCacheContext() {
        return (CacheContext) ComponentsLauncher.getLayer(Component.CACHE).entrance();
    }

    public static SyncContext getFsyncContext() {
        return (SyncContext) ComponentsLauncher.getLayer(Component.FSYNC).entrance();
    }

    private static boolean shouldCacheResource() {
        return getCacheMode() != CacheMode.NONE;
    }

    private static boolean shouldSyncResource() {
        return ClusterBridge.isClusterMode() && !ResourceModuleContext.getConfig().isRepoShared();
    }

    /**
     * ARCH is needed whenever cache or sync is, so getInitialMod includes it only together with
     * one of them.
     */
    private static boolean shouldBuildArch() {
        return shouldCacheResource() || shouldSyncResource();
    }

    public synchronized static void setCacheMode(final CacheMode mode) throws Exception {
        // The flag lets the cluster be notified outside the configuration transaction, and only
        // when the mode differed.
        final AtomicBoolean setDone = new AtomicBoolean(false);
        Configurations.update(new WorkerAdaptor(ResourceCacheConfig.class) {
            @Override
            public void run() {
                if (mode != SyncModuleContext.getCacheMode()) {
                    ResourceCacheConfig.getInstance().setMode(mode);
                    FineLoggerFactory.getLogger().info("CACHE MODE {} IS SET.", mode);
                    setDone.set(true);
                } else {
                    FineLoggerFactory.getLogger().info("CACHE MODE IS NOT CHANGED.");
                }
            }
        });

        if (setDone.get()) {
            ClusterResourceAssist.getInstance().setCacheMode(mode);
        }
    }

    public synchronized static void setCalibrationNode(final String nodeID) throws Exception {
        // Only a node present in the current view and in Member state is accepted.
        if (!checkNodeID(nodeID)) {
            throw new IllegalArgumentException(StringUtils.messageFormat("Node {} is not exist or not ready.", nodeID));
        }

        final AtomicBoolean setDone = new AtomicBoolean(false);
        Configurations.update(new WorkerAdaptor(ResourceSyncConfig.class) {
            @Override
            public void run() {
                if (!nodeID.equals(ResourceSyncConfig.getInstance().getCalibrationNode())) {
                    ResourceSyncConfig.getInstance().setCalibrationNode(nodeID);
                    FineLoggerFactory.getLogger().info("Calibration node {} is set.", nodeID);
                    setDone.set(true);
                } else {
                    FineLoggerFactory.getLogger().info("Calibration node is not changed.");
                }
            }
        });

        if (setDone.get()) {
            ClusterResourceAssist.getInstance().setCalibrationNode(nodeID);
        }
    }

    private static boolean checkNodeID(String nodeID) {
        ClusterNode node = ClusterBridge.getView().getNodeById(nodeID);
        return node != null && node.getState() == ClusterNodeState.Member;
    }

    public static CacheMode getCacheMode() {
        return ResourceCacheConfig.getInstance().getMode();
    }

    /**
     * 重建缓存
     *
     */
    public static void rebuildCache(CacheMode mode) {

        setBuildStatus(BuildStatus.UNCOMPLETED);

        // Copied into a new set, so removing entries while building the stop and start sets leaves
        // the launcher's own collection alone.
        Set<Component> components = new HashSet<Component>(ComponentsLauncher.collectComponents());

        // ARCH keeps running while the other components stop, and archRemoved records whether it
        // was running.
        boolean archRemoved = components.remove(Component.ARCH);

        ComponentsLauncher.stopComponents(components.toArray(new Component[0]));

        // Example: with ARCH and FSYNC running and mode NONE, FSYNC stops, ARCH is activated and
        // FSYNC alone restarts; any other mode also starts CACHE, and adds ARCH to the start set
        // if it was not running.
        if (mode == CacheMode.NONE) {
            components.remove(Component.CACHE);
        } else {
            if (!archRemoved) {
                components.add(Component.ARCH);
            }
            components.add(Component.CACHE);
        }

        // 无需关闭-启动架构上下文， 为使缓存层生效
        if (archRemoved) {
            ComponentsLauncher.activateComponents(Component.ARCH);
        }
        ComponentsLauncher.startComponents(components.toArray(new Component[0]));
        setBuildStatus(BuildStatus.COMPLETED);
    }

    /**
     * 重建架构上下文
     */
    public static void rebuildArch(final String reason) {

        setBuildStatus(BuildStatus.UNCOMPLETED);

        // Stops and restarts the same set of running components, so the mode is unchanged across
        // the rebuild.
        int workingMod = getWorkingMod();

        ComponentsLauncher.stopByMod(workingMod);

        ComponentsLauncher.startByMod(workingMod);

        setBuildStatus(BuildStatus.COMPLETED);
    }

    /**
     * NEEDLESS means nothing to run, UNCOMPLETED means components are changing, and COMPLETED
     * means the requested components have started.
     */
    enum BuildStatus {
        NEEDLESS,
        COMPLETED,
        UNCOMPLETED
    }
}
