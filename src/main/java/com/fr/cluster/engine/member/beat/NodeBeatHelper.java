/*
 * Reads and writes node heartbeat and status records through two state-hub services. The beat
 * table holds one BeatKeeperItem per node ID, filed under a shared alias so that live nodes can be
 * listed. The para table holds one FineNodeItems snapshot per node ID. NodeExpiredWatcher drives
 * userBeat on a timer and calls delete to drop both records once a beat is overdue. The trait and
 * health readers fall back to the caller's own node object when no snapshot is stored. Apart from
 * getInstance and getRedisNodeBeat, every public method catches and logs exceptions instead of
 * throwing, and returns an empty value where a result is expected.
 */
package com.fr.cluster.engine.member.beat;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.member.beat.assist.NodeBeatToRedisConfig;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.store.StateHubManager;
import com.fr.store.StateHubService;

import java.util.Set;

/**
 * The helper of beat for special node to redis
 */
public class NodeBeatHelper {
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way in.
     */
    private static NodeBeatHelper instance = new NodeBeatHelper();

    private NodeBeatHelper() {
    }

    public static NodeBeatHelper getInstance() {
        return instance;
    }

    /**
     * Removes both the beat entry and the status snapshot for the node ID. If the first delete
     * throws, the para-table delete is skipped, but the inner catch still lets the cancel message
     * be logged.
     */
    public void delete(String node) {
        try {
            StateHubService nodeBeatTable = StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_TABLE);
            StateHubService paraTable = StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_PARA_TABLE);
            try {
                nodeBeatTable.delete(node);
                paraTable.delete(node);
            } catch (Exception t) {
                FineLoggerFactory.getLogger().error(t.getMessage(), t);
            }
            FineLoggerFactory.getLogger().info("node " + node + " cancel heartbeat");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Records one heartbeat: it loads the node's BeatKeeperItem by ID, or on the first beat
     * creates one with the configured timeout (40000 ms by default), calls beat() on it and writes
     * it back.
     */
    public void userBeat(ClusterNode node) {
        try {
            StateHubService nodeBeatTable = StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_TABLE);
            try {

                BeatKeeperItem item = (BeatKeeperItem) nodeBeatTable.get(node.getID());
                if (item == null) {
                    FineLoggerFactory.getLogger().debug("the first heartbeat for the node(" + node + ").");
                    item = new BeatKeeperItem(node.getID(), NodeBeatToRedisConfig.getInstance().getTimeout());
                }
                item.beat();
                // The alias is passed so that the entry shows up in keysOfSameAlias, which is how
                // the expiry watcher and getRedisNodeBeat list beating nodes.
                nodeBeatTable.put(node.getID(), item, NodeBeatConstants.NODE_BEAT_TABLE_ALIAS);
            } catch (Exception te) {
                FineLoggerFactory.getLogger().error(te.getMessage(), te);
            }
            FineLoggerFactory.getLogger().debug("node(" + node + ")'s heart is beating");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Returns traits from the stored snapshot. With no snapshot, it calls keepToStatusService on
     * the node and then wraps the passed node in a new FineNodeItems, so the traits come from that
     * local object. Any exception, including a failed cast to FineClusterNode, yields an empty
     * array.
     */
    public NodeTrait[] getNodeTraits(ClusterNode node) {
        try {
            StateHubService paraTable = StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_PARA_TABLE);
            try {
                FineNodeItems fineNodeItems = (FineNodeItems) paraTable.get(node.getID());
                if (fineNodeItems == null) {
                	FineClusterNode fineNode=(FineClusterNode)node;
                    fineNode.keepToStatusService();
                    fineNodeItems = new FineNodeItems(node);
                }
                return fineNodeItems.getTraits();
            } catch (Exception te) {
                FineLoggerFactory.getLogger().error(te.getMessage(), te);
            }
            // Reached only when the inner block threw; the outer return covers a failure of
            // applyForService itself.
            return new NodeTrait[0];
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return new NodeTrait[0];
    }


    /**
     * Returns the name of the node held in the stored snapshot. A missing entry and an exception
     * both give the empty string, so callers cannot tell them apart.
     */
    public String getNodeName(String node) {
        try {
            StateHubService paraTable = StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_PARA_TABLE);
            try {
                FineNodeItems fineNodeItems = (FineNodeItems) paraTable.get(node);
                if (fineNodeItems == null) {
                    return "";
                } else {
                    return fineNodeItems.getNode().getName();
                }

            } catch (Exception te) {
                FineLoggerFactory.getLogger().error(te.getMessage(), te);
            }
            return "";
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * 将节点的当前状态写入状态表
     */
    public void keepNodeToStatusService(ClusterNode node) {
        try {
            StateHubService paraTable = StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_PARA_TABLE);
            try {
                // Replaces any earlier snapshot under this ID with one wrapping the passed node.
                paraTable.put(node.getID(), new FineNodeItems(node));
            } catch (Exception te) {
                FineLoggerFactory.getLogger().error(te.getMessage(), te);
            }
            FineLoggerFactory.getLogger().debug("keep node(" + node + ") to status service");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Uses the same lookup and fallback as getNodeTraits, but returns the snapshot's health
     * details; any error gives an empty array.
     */
    public FineHealthDetails[] getNodeHealth(ClusterNode node) {
        try {
            StateHubService paraTable = StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_PARA_TABLE);
            try {
                FineNodeItems fineNodeItems = (FineNodeItems) paraTable.get(node.getID());
                if (fineNodeItems == null) {
                    ((FineClusterNode) node).keepToStatusService();
                    fineNodeItems = new FineNodeItems(node);
                }
                return fineNodeItems.getHealth();
            } catch (Exception te) {
                FineLoggerFactory.getLogger().error(te.getMessage(), te);
            }
            return new FineHealthDetails[0];
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return new FineHealthDetails[0];
    }

    /**
     * Unlike the other methods, this one lets store errors reach the caller. It returns the IDs of
     * every beat entry written under the beat alias.
     */
    public Set<String> getRedisNodeBeat() throws Exception {
        return StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_TABLE).keysOfSameAlias(NodeBeatConstants.NODE_BEAT_TABLE_ALIAS);
    }
}
