/*
 * Declares the cluster node store: lookups of one node, the current node, all nodes or a filtered
 * set, and updates of the current node's state, the connectivity view, and a node's name, IP, HTTP
 * port, trait and health. Every per-node call is keyed by node ID.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.stable.Filter;

/**
 * 集群节点持久化接口
 */
public interface ClusterPersistence {

    void updateCurrentNode(ClusterNodeState state);

    void updateConnectivity(ClusterView view);

    ClusterNode getNode(String nodeID);

    ClusterNode getCurrent();

    ClusterNode[] getAll();

    ClusterNode[] getNodes(Filter<ClusterNode> filter);

    void updateNodeName(String nodeID, String name);

    void updateNodeIp(String nodeID, String ip);

    void updateNodeHttpPort(String nodeID, Integer port);

    void updateNodeTrait(String nodeID, NodeTrait trait);

    void updateNodeHealth(String nodeID, FineHealthDetails health);
}
