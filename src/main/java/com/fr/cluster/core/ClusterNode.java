package com.fr.cluster.core;

/**
 * A node of the cluster: its identity, address, state, traits and module health.
 */
public interface ClusterNode {

    String getID();

    String getName();

    String getIP();

    int getHttpPort();

    ClusterNodeState getState();

    NodeTrait[] getTraits();

    /**
     * The trait of this type, or null when the node has none.
     */
    <T, R> NodeTrait<T, R> getTrait(NodeTrait.Type type);

    FineHealthDetails[] getAllHealth();

    FineHealthDetails getHealth(FineHealthDetails.Type type);
}
