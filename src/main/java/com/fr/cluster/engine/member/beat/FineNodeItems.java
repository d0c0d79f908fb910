package com.fr.cluster.engine.member.beat;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.member.persistence.FineClusterNode;

import java.io.Serializable;

/**
 * The instance of this class is a storable item of node, that can transfer through the network, used to storage node status.
 */
public class FineNodeItems implements Serializable{
    private static final long serialVersionUID = -178851330995372866L;
    private ClusterNode node;
    private String name;

    public FineNodeItems(ClusterNode node) {
        init(node);
    }

    private void init(ClusterNode node){
        this.node = node;
        this.name = node.getID();
    }

    public NodeTrait[] getTraits(){
        // Only works when the node is a FineClusterNode; any other ClusterNode makes this throw
        // ClassCastException.
        FineClusterNode fineClusterNode = (FineClusterNode)node;
        return fineClusterNode.getLocalTraits();
    }

    public ClusterNode getNode() {
        return node;
    }

    /**
     * The name stays the ID of the node given to the constructor; it is not refreshed here.
     */
    public void setNode(ClusterNode node) {
        this.node = node;
    }

    public FineHealthDetails[] getHealth() {
    	// Same cast rule as getTraits: the node must be a FineClusterNode.
    	FineClusterNode fineClusterNode=(FineClusterNode)node;
        return fineClusterNode.getLocalHealth();
    }
}
