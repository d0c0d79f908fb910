/*
 * Bundles the architecture provider, the underlying repository and the sync manager for the sync
 * layer, and reads and writes which cluster node acts as calibration node through the shared
 * ResourceSyncConfig singleton. Calibration checks compare the id from MachineMarker with the
 * stored id, and writes go through Configurations.update with a WorkerAdaptor bound to
 * ResourceSyncConfig. Naming the current node as calibration node also starts the architecture's
 * file monitor, while naming any other node stops it locally.
 */
package com.fr.io.sync;

import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.io.base.arch.ResourceArchitectureProvider;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.sync.cluster.ResourceSyncManager;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

/**
 * Holds only final references set once in the constructor, so one instance serves the layer for
 * its whole lifetime.
 */
public class SyncContext {
    private final ResourceSyncManager syncManager;
    private final ResourceRepository concreteRepository;
    private final ResourceArchitectureProvider architecture;

    public SyncContext(ResourceArchitectureProvider architecture, ResourceRepository concreteRepository, ResourceSyncManager syncManager) {
        this.architecture = architecture;
        this.syncManager = syncManager;
        this.concreteRepository = concreteRepository;
    }

    public ResourceRepository getConcreteRepository() {
        return concreteRepository;
    }

    public ResourceArchitectureProvider getArchitecture() {
        return architecture;
    }

    public ResourceSyncManager getSyncManager() {
        return syncManager;
    }

    public boolean isCurrentCalibrationNode() {
        return isCalibrationNode(MachineMarker.currentID());
    }

    public boolean isCalibrationNode(String nodeId) {
        // equals is called on nodeId, so it must be non-null; a null stored calibration id simply
        // yields false.
        return nodeId.equals(getCalibrationNode());
    }

    public String getCalibrationNode() {
        return ResourceSyncConfig.getInstance().getCalibrationNode();
    }

    /**
     * 取消校准节点
     */
    public void resetCalibrationNode() {
        Configurations.update(new WorkerAdaptor(ResourceSyncConfig.class) {
            @Override
            public void run() {
                // An empty id makes SyncLayer.checkCalibrationNode treat the slot as free, so the
                // next node that activates claims it.
                ResourceSyncConfig.getInstance().setCalibrationNode("");
                FineLoggerFactory.getLogger().info("Calibration node clear, it will be set once cluster open.");
            }
        });
    }

    /**
     * 更新校准节点
     *
     * @param nodeId 节点 id
     */
    public void updateCalibrationNode(final String nodeId) {
        // Only a request naming this machine writes the config; for any other id the stored
        // calibration node is left untouched.
        if (MachineMarker.currentID().equals(nodeId)) {
            // When already calibration node nothing is written and the monitor is not restarted
            // here.
            if (isCurrentCalibrationNode()) {
                FineLoggerFactory.getLogger().info("Current node is already calibration node.");
            } else {
                Configurations.update(new WorkerAdaptor(ResourceSyncConfig.class) {
                    @Override
                    public void run() {
                        // 此句让 FileMonitor 开
                        SyncContext.this.getArchitecture().getMonitor().start();
                        ResourceSyncConfig.getInstance().setCalibrationNode(nodeId);
                        FineLoggerFactory.getLogger().info("Calibration node is set, it will be set once cluster open.");
                    }
                });
            }
        } else {
            // 此句让 FileMonitor 关
            getArchitecture().getMonitor().stop();
            FineLoggerFactory.getLogger().info("Current node is already calibration node.");
        }
    }
}
