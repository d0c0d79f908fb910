package com.fr.cluster.core;

/**
 * State of a node as seen by the other nodes.
 */
public enum ClusterNodeState {
    /**
     * Not running: not in the view and without a beat in the state service.
     */
    NotStarted,
    /**
     * In the current view of the cluster.
     */
    Member,
    /**
     * Out of the view, but still beating into the state service.
     */
    Suspend
}
