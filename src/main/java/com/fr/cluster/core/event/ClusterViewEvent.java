package com.fr.cluster.core.event;

import com.fr.cluster.core.ClusterMergeView;
import com.fr.cluster.core.ClusterNode;
import com.fr.event.Event;

/**
 * Changes of the cluster view. Each event has its own payload type, so they are constants of a
 * class rather than of one enum.
 */
public final class ClusterViewEvent<T> implements Event<T> {

    /**
     * A node joined the view; fired with the node.
     */
    public static final ClusterViewEvent<ClusterNode> NODE_JOINED = new ClusterViewEvent<ClusterNode>("NODE_JOINED");
    /**
     * Split parts of the cluster merged; fired with the merge view.
     */
    public static final ClusterViewEvent<ClusterMergeView> MERGE_VIEW = new ClusterViewEvent<ClusterMergeView>("MERGE_VIEW");

    private final String name;

    private ClusterViewEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
