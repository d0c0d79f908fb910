package com.fr.cluster.engine.remote;

import com.fr.cluster.ClusterBridge;

/**
 * The ClusterOperator of the local workspace.
 */
public class LocalClusterOperator implements ClusterOperator {

    @Override
    public boolean isCluster() {
        return ClusterBridge.isClusterMode();
    }
}
