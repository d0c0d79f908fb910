package com.fr.cluster.core;

import java.util.List;

/**
 * The view that follows the merge of split parts of the cluster.
 */
public class ClusterMergeView {

    /**
     * The IDs of the nodes of each part that merged.
     */
    private final List<List<String>> subgroups;

    public ClusterMergeView(List<List<String>> subgroups) {
        this.subgroups = subgroups;
    }

    public List<List<String>> getSubgroups() {
        return subgroups;
    }
}
