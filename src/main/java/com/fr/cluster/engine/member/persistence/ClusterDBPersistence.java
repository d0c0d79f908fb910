/*
 * Keeps a persisted map of cluster nodes keyed by node ID, held as a configuration object under
 * the namespace returned by getNameSpace. Every write runs through Configurations.update with a
 * worker bound to this class, while reads go straight to the held map. Only add, remove and the
 * name, IP and HTTP port updates change the map; the state, connectivity, trait and health updates
 * leave it untouched. The current node is found by looking up the ID supplied by MachineMarker.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.config.ConfigContext;
import com.fr.config.Configuration;
import com.fr.config.Identifier;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.ObjectMapConf;
import com.fr.stable.Filter;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterDBPersistence extends Configuration implements ClusterPersistence {

    /**
     * Filled on the first getInstance call and reused afterwards without asking ConfigContext
     * again.
     */
    private static ClusterDBPersistence INSTANCE;

    public static ClusterDBPersistence getInstance() {
        if (null == INSTANCE) {
            INSTANCE = ConfigContext.getConfigInstance(ClusterDBPersistence.class);
        }
        return INSTANCE;
    }

    /**
     * Stored under the identifier nodeMap; adding a node whose ID is already present replaces the
     * earlier entry, since a map keeps one value per key.
     */
    @Identifier("nodeMap")
    private ObjectMapConf<Map<String, FineClusterNode>> nodes
            = Holders.objMap(new HashMap<String, FineClusterNode>(), String.class, FineClusterNode.class);

    @Override
    public String getNameSpace() {
        return "FineClusterPersistence";
    }

    /**
     * The node is stored under its own getID value, so its ID must be set before this call.
     */
    public void addNode(final FineClusterNode node) {
        Configurations.update(new WorkerAdaptor(ClusterDBPersistence.class) {
            @Override
            public void run() {
                nodes.put(node.getID(), node);
            }
        });
    }

    public void removeNode(final String nodeID) {
        Configurations.update(new WorkerAdaptor(ClusterDBPersistence.class) {
            @Override
            public void run() {
                nodes.remove(nodeID);
            }
        });
    }

    /**
     * No effect in this store; FineClusterPersistence sends state changes only to the replicated
     * side.
     */
    @Override
    public void updateCurrentNode(ClusterNodeState state) {

    }

    @Override
    public void updateConnectivity(ClusterView view) {

    }

    @Override
    public ClusterNode getNode(String nodeID) {
        // Returns null when no node is stored under the given ID.
        return nodes.get().get(nodeID);
    }

    @Override
    public ClusterNode getCurrent() {
        return getNode(MachineMarker.currentID());
    }

    @Override
    public ClusterNode[] getAll() {
        // Builds a new array from the map values at the moment of the call, in the map's iteration
        // order; an empty map gives an empty array.
        return nodes.get().values().toArray(new ClusterNode[0]);
    }

    @Override
    public ClusterNode[] getNodes(Filter<ClusterNode> filter) {
        // Filters the getAll snapshot, so later map changes do not alter the result; the filter
        // must be non-null and is asked once per node.
        List<ClusterNode> result = new ArrayList<ClusterNode>();
        for (ClusterNode node : getAll()) {
            if (filter.accept(node)) {
                result.add(node);
            }
        }
        return result.toArray(new ClusterNode[0]);
    }
    @Override
    public void updateNodeName(final String nodeID, final String name) {
        Configurations.update(new WorkerAdaptor(ClusterDBPersistence.class) {
            @Override
            public void run() {
                // An unknown ID is ignored; a found node is changed in place inside the update
                // worker, the same way addNode changes the map.
                FineClusterNode fineClusterNode = nodes.get().get(nodeID);
                if (null != fineClusterNode) {
                    fineClusterNode.setName(name);
                }
            }
        });
    }

    @Override
    public void updateNodeIp(final String nodeID, final String ip) {
        Configurations.update(new WorkerAdaptor(ClusterDBPersistence.class) {
            @Override
            public void run() {
                // Same pattern as updateNodeName: an unknown ID does nothing, a known node gets
                // its IP set in place.
                FineClusterNode fineClusterNode = nodes.get().get(nodeID);
                if (null != fineClusterNode) {
                    fineClusterNode.setIP(ip);
                }
            }
        });
    }

    @Override
    public void updateNodeHttpPort(final String nodeID, final Integer port) {
        Configurations.update(new WorkerAdaptor(ClusterDBPersistence.class) {
            @Override
            public void run() {
                // Same pattern again; the Integer is unboxed by setHttpPort, so a null port must
                // not be passed.
                FineClusterNode fineClusterNode = nodes.get().get(nodeID);
                if (null != fineClusterNode) {
                    fineClusterNode.setHttpPort(port);
                }
            }
        });
    }

    @Override
    public void updateNodeTrait(String nodeID, NodeTrait trait) {

    }

    @Override
    public void updateNodeHealth(String nodeID, FineHealthDetails health) {

    }
}
