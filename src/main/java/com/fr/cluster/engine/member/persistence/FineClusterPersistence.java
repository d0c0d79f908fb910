/*
 * Combines the persisted database node store with a replicated node map behind the
 * ClusterPersistence interface, guarding every call with one read-write lock so reads can run
 * together while updates run alone. Construction registers the current replicated node in the
 * database store when its ID is not there yet. Name, IP and port changes go to both stores,
 * replicated first; state, connectivity, trait and health changes go only to the replicated store.
 * Single-node lookups and filtered queries read only the replicated store, while getAll merges
 * both.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.stable.Filter;
import org.jgroups.blocks.ReplicatedHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FineClusterPersistence implements ClusterPersistence {

    private ClusterDBPersistence dbPersistence;
    private ReplicatedPersistence replicatedPersistence;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock read = lock.readLock();
    private final Lock write = lock.writeLock();

    /**
     * init needs the replicated store to report a current node that is a FineClusterNode, or the
     * cast or the getID call fails.
     */
    public FineClusterPersistence(ReplicatedHashMap<String, FineClusterNode> nodeMap) {
        dbPersistence = ClusterDBPersistence.getInstance();
        replicatedPersistence = new ReplicatedPersistence(nodeMap);
        init();
    }

    private void init() {
        FineClusterNode current = (FineClusterNode) replicatedPersistence.getCurrent();
        // Checks by ID only, so a database entry with the same ID but other values is left as it
        // is.
        if (null == dbPersistence.getNode(current.getID())) {
            dbPersistence.addNode(current);
        }
    }

    @Override
    public void updateCurrentNode(ClusterNodeState state) {
        try {
            // Taken exclusively, so no read through this object runs while the state is being
            // changed.
            write.lock();
            replicatedPersistence.updateCurrentNode(state);
        } finally {
            write.unlock();
        }
    }

    @Override
    public void updateConnectivity(ClusterView view) {
        try {
            write.lock();
            replicatedPersistence.updateConnectivity(view);
        } finally {
            write.unlock();
        }
    }

    @Override
    public ClusterNode getNode(String nodeID) {
        try {
            read.lock();
            // Reads only the replicated store; a node held only in the database store shows up in
            // getAll but gives null here.
            return replicatedPersistence.getNode(nodeID);
        } finally {
            read.unlock();
        }
    }

    @Override
    public ClusterNode getCurrent() {
        try {
            read.lock();
            return replicatedPersistence.getCurrent();
        } finally {
            read.unlock();
        }
    }

    @Override
    public ClusterNode[] getAll() {
        try {
            read.lock();
            List<ClusterNode> list = new ArrayList<ClusterNode>();
            // A node held in both stores is listed once, as the replicated map holds it, and
            // replicated entries come first.
            Collections.addAll(list, replicatedPersistence.getAll());
            // Example: replicated holds A and B, the database holds B and C; the result is A and B
            // from the replicated store, then C.
            for (ClusterNode node : dbPersistence.getAll()) {
                if (replicatedPersistence.getNode(node.getID()) == null) {
                    list.add(node);
                }
            }
            return list.toArray(new ClusterNode[0]);
        } finally {
            read.unlock();
        }
    }

    @Override
    public ClusterNode[] getNodes(Filter<ClusterNode> filter) {
        try {
            read.lock();
            // Filters only replicated nodes, unlike getAll, which also includes database-only
            // entries.
            return replicatedPersistence.getNodes(filter);
        } finally {
            read.unlock();
        }
    }

    @Override
    public void updateNodeName(String nodeID, String name) {
        try {
            write.lock();
            // If the replicated update throws, the database update is skipped and finally still
            // releases the lock.
            replicatedPersistence.updateNodeName(nodeID, name);
            dbPersistence.updateNodeName(nodeID, name);
        } finally {
            write.unlock();
        }
    }

    @Override
    public void updateNodeIp(String nodeID, String ip) {
        try {
            write.lock();
            replicatedPersistence.updateNodeIp(nodeID, ip);
            dbPersistence.updateNodeIp(nodeID, ip);
        } finally {
            write.unlock();
        }
    }

    @Override
    public void updateNodeHttpPort(String nodeID, Integer port) {
        try {
            write.lock();
            replicatedPersistence.updateNodeHttpPort(nodeID, port);
            dbPersistence.updateNodeHttpPort(nodeID, port);
        } finally {
            write.unlock();
        }
    }

    @Override
    public void updateNodeTrait(String nodeID, NodeTrait trait) {
        try {
            write.lock();
            // Traits are not written to the database store, whose own trait update does nothing.
            replicatedPersistence.updateNodeTrait(nodeID, trait);
        } finally {
            write.unlock();
        }
    }

    @Override
    public void updateNodeHealth(String nodeID, FineHealthDetails health) {
        try {
            write.lock();
            replicatedPersistence.updateNodeHealth(nodeID, health);
        } finally {
            write.unlock();
        }
    }
}
