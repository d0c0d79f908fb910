package com.fr.cluster;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.engine.core.PortDetectorService;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.member.beat.NodeBeatHelper;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.cluster.lock.ClusterLockFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Entrance to the cluster for the other modules.
 */
public class ClusterBridge {

    private static final ClusterLockFactory LOCK_FACTORY = new ClusterLockFactory();
    private static final MemberDetector MEMBER_DETECTOR = new MemberDetector();

    private static volatile ClusterView view;
    private static ClusterView standaloneView;

    /**
     * Cluster mode is the setting fr.cluster.mode.
     */
    public static boolean isClusterMode() {
        return Boolean.getBoolean("fr.cluster.mode");
    }

    /**
     * The view of the cluster while the cluster member module runs; else a view of the current
     * node alone.
     */
    public static ClusterView getView() {
        ClusterView current = view;
        return current == null ? getStandaloneView() : current;
    }

    /**
     * Set by the cluster member module when it starts; null when it stops.
     */
    public static void setView(ClusterView clusterView) {
        view = clusterView;
    }

    public static MemberDetector getMemberDetector() {
        return MEMBER_DETECTOR;
    }

    public static ClusterLockFactory getLockFactory() {
        return LOCK_FACTORY;
    }

    private static synchronized ClusterView getStandaloneView() {
        if (standaloneView == null) {
            standaloneView = new StandaloneView(FineClusterNode.build(MachineMarker.currentID(), MachineMarker.currentName(),
                    PortDetectorService.getDetectorPort(), ClusterNodeState.Member));
        }
        return standaloneView;
    }

    /**
     * Tells whether a node runs: a node that runs beats into the state service.
     */
    public static class MemberDetector {

        public boolean alive(ClusterNode node) {
            try {
                return NodeBeatHelper.getInstance().getRedisNodeBeat().contains(node.getID());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
                return false;
            }
        }
    }

    private static class StandaloneView implements ClusterView {

        private final ClusterNode current;

        StandaloneView(ClusterNode current) {
            this.current = current;
        }

        @Override
        public ClusterNode getCurrent() {
            return current;
        }

        @Override
        public ClusterNode getNodeById(String id) {
            return current.getID().equals(id) ? current : null;
        }

        @Override
        public List<ClusterNode> listNodes(Filter<ClusterNode> filter) {
            List<ClusterNode> result = new ArrayList<ClusterNode>();
            if (filter.accept(current)) {
                result.add(current);
            }
            return result;
        }
    }
}
