package com.fr.cluster.core;

import com.fr.stable.Filter;

import java.util.List;

/**
 * The nodes of the current view of the cluster.
 */
public interface ClusterView {

    ClusterNode getCurrent();

    /**
     * The node of this ID in the view, or null when it is not in the view.
     */
    ClusterNode getNodeById(String id);

    List<ClusterNode> listNodes(Filter<ClusterNode> filter);
}
