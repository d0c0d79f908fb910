package com.fr.cluster.engine.remote;

import com.fr.workspace.base.WorkspaceAPI;

/**
 * Workspace API for cluster
 */
@WorkspaceAPI(description = "Fine-Core_Workspace_Description_Of_Cluster_Operator")
public interface ClusterOperator {


    /**
     * check whether current node is a cluster node or not
     */
    boolean isCluster();
}
