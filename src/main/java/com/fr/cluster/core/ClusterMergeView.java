package com.fr.cluster.core;

/**
 * The view that follows the merge of split parts of the cluster.
 */
public class ClusterMergeView {
}
