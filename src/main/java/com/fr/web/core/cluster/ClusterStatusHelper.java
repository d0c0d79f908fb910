package com.fr.web.core.cluster;

import com.fr.cluster.ClusterBridge;

/**
 * The cluster status of this node, as web code reads it.
 */
public class ClusterStatusHelper {

    public static boolean isClusterEnv() {
        return ClusterBridge.isClusterMode();
    }

    public static String getCurrentNodeId() {
        return ClusterBridge.getView().getCurrent().getID();
    }
}
