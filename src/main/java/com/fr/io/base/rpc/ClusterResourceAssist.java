package com.fr.io.base.rpc;

import com.fr.cluster.engine.rpc.ClusterInvoker;
import com.fr.io.SyncModuleContext;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.sync.SyncContext;
import com.fr.rpc.Invocation;

/**
 * Carries changes of the resource settings to every node: this one, then each other node through
 * a remote call (served by AssistTicket).
 */
public class ClusterResourceAssist {

    private static final ClusterResourceAssist INSTANCE = new ClusterResourceAssist();

    public static ClusterResourceAssist getInstance() {
        return INSTANCE;
    }

    /**
     * Every node rebuilds its cache in the mode.
     */
    public void setCacheMode(CacheMode mode) {
        rebuildCache(mode);
        ClusterInvoker.invokeOthers(new Invocation(ClusterResourceAssist.class, "rebuildCache", new Class<?>[]{CacheMode.class}, mode));
    }

    /**
     * Every node takes or leaves the calibration role.
     */
    public void setCalibrationNode(String nodeId) {
        updateCalibrationNode(nodeId);
        ClusterInvoker.invokeOthers(new Invocation(ClusterResourceAssist.class, "updateCalibrationNode", new Class<?>[]{String.class}, nodeId));
    }

    /**
     * Run on each node.
     */
    public void rebuildCache(CacheMode mode) {
        SyncModuleContext.rebuildCache(mode);
    }

    /**
     * Run on each node: the node of that id watches its files, the others stop watching.
     */
    public void updateCalibrationNode(String nodeId) {
        SyncContext context = SyncModuleContext.getFsyncContext();
        if (context != null) {
            context.updateCalibrationNode(nodeId);
            // the id is stored already when it reaches the node of that id
            if (context.isCurrentCalibrationNode()) {
                context.getArchitecture().getMonitor().start();
            }
        }
    }
}
