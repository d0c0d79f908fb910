package com.fr.cluster.engine.member;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterMergeView;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.event.ClusterViewEvent;
import com.fr.cluster.core.message.ConsistentMessage;
import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.member.beat.NodeExpiredWatcher;
import com.fr.cluster.engine.member.consistence.FineConsistenceDetector;
import com.fr.cluster.engine.member.consistence.probe.LibJarConsistenceProbe;
import com.fr.cluster.engine.member.persistence.ClusterPersistence;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.cluster.engine.member.persistence.FineClusterPersistence;
import com.fr.cluster.engine.member.persistence.NodePersistenceUtils;
import com.fr.cluster.engine.rpc.ClusterInvoker;
import com.fr.cluster.entry.ClusterTicketKey;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.health.assist.ModuleHealthCommand;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.stable.collections.combination.Pair;
import com.fr.stable.lifecycle.FineLifecycleFatalError;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MergeView;
import org.jgroups.View;
import org.jgroups.blocks.ReplicatedHashMap;
import org.jgroups.blocks.locking.LockService;
import org.jgroups.util.UUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cluster member module. In cluster mode (setting fr.cluster.mode) it joins the member
 * channel, keeps this node in the replicated node map, the configuration store and
 * config/cluster.properties, beats into the state service, checks the consistence of this node
 * with the first member of each view, follows the connectivity of the nodes, fires
 * ClusterViewEvent, and serves the modules' cluster tickets to the other nodes. Standalone, the
 * view of ClusterBridge holds the current node alone.
 */
public class ClusterMemberModule extends Activator {

    private static final long STATE_TIMEOUT = 10000;

    private static volatile FineClusterPersistence clusterPersistence;

    private JChannel channel;
    private ReplicatedHashMap<String, FineClusterNode> nodeMap;
    private ClusterInvoker invoker;
    private FineConsistenceDetector detector;
    /**
     * View changes and node map changes are handled here, one at a time, out of the JGroups threads.
     */
    private ExecutorService viewExecutor;
    /**
     * IDs of nodes that joined the view and have not yet put themselves into the map as Member.
     */
    private final Set<String> joining = ConcurrentHashMap.newKeySet();

    /**
     * Null when the module does not run in cluster mode.
     */
    public static ClusterPersistence getClusterPersistence() {
        return clusterPersistence;
    }

    @Override
    public void start() {
        if (!ClusterBridge.isClusterMode()) {
            FineLoggerFactory.getLogger().info("Standalone mode, node {}.", MachineMarker.currentID());
            return;
        }
        try {
            channel = JChannelFactory.build(ProtocolStackType.MEMBER);
            nodeMap = new ReplicatedHashMap<String, FineClusterNode>(channel);
            nodeMap.setBlockingUpdates(true);
            channel.connect(ProtocolStackType.MEMBER.getName());
            nodeMap.start(STATE_TIMEOUT);
            invoker = new ClusterInvoker(channel, findMutable(ClusterTicketKey.KEY));
        } catch (Exception e) {
            closeChannel();
            throw new FineLifecycleFatalError("Cannot join the cluster: " + e.getMessage(), e);
        }
        viewExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ClusterViewHandler", true));
        clusterPersistence = new FineClusterPersistence(nodeMap);
        String id = MachineMarker.currentID();
        String ip = System.getProperty("fr.cluster.bind_addr", "127.0.0.1");
        if (!ip.equals(clusterPersistence.getCurrent().getIP())) {
            clusterPersistence.updateNodeIp(id, ip);
        }
        // the map holds the node's current HTTP port; the store may still hold the one of its last start
        clusterPersistence.updateNodeHttpPort(id, clusterPersistence.getCurrent().getHttpPort());
        // a node found in the store or as an old record is not in config/cluster.properties yet
        NodePersistenceUtils.persistNodeToProperties((FineClusterNode) clusterPersistence.getCurrent());
        clusterPersistence.updateCurrentNode(ClusterNodeState.Member);
        // the state travels with the entry: put it again, so that the other nodes see a member
        nodeMap.put(id, nodeMap.get(id));

        detector = new FineConsistenceDetector(clusterPersistence);
        detector.registerProbe(new LibJarConsistenceProbe());
        ClusterBridge.setView(new MemberView(channel, clusterPersistence));
        ClusterBridge.getLockFactory().setLockService(new LockService(channel));
        ClusterInvoker.setCurrent(invoker);
        nodeMap.addNotifier(viewNotification);
        NodeExpiredWatcher.getInstance().start();
        // each module health update, announced with the reporting node's ID, joins that node's entry
        listenEvent(ModuleHealthCommand.UPDATE_HEALTH, new Listener<Pair<String, FineHealthDetails>>() {
            @Override
            public void on(Event event, Pair<String, FineHealthDetails> param) {
                clusterPersistence.updateNodeHealth(param.getFirst(), param.getSecond());
            }
        });
        final View view = channel.getView();
        viewExecutor.submit(new Runnable() {
            @Override
            public void run() {
                onViewChange(view, Collections.<Address>emptyList());
            }
        });
        FineLoggerFactory.getLogger().info("Node {} joined the cluster, view {}.", id, view);
    }

    @Override
    public void stop() {
        if (channel == null) {
            return;
        }
        NodeExpiredWatcher.getInstance().stop();
        nodeMap.removeNotifier(viewNotification);
        viewExecutor.shutdownNow();
        ClusterInvoker.setCurrent(null);
        ClusterBridge.getLockFactory().setLockService(null);
        ClusterBridge.setView(null);
        closeChannel();
        clusterPersistence = null;
        joining.clear();
    }

    private void closeChannel() {
        if (invoker != null) {
            invoker.close();
            invoker = null;
        }
        if (nodeMap != null) {
            nodeMap.stop();
            nodeMap = null;
        }
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    /**
     * Follows the connectivity of the nodes, checks this node against the first member of the
     * view and fires the view events.
     */
    private void onViewChange(View view, List<Address> joined) {
        try {
            ClusterView clusterView = ClusterBridge.getView();
            clusterPersistence.updateConnectivity(clusterView);
            ClusterNode reference = clusterView.getNodeById(UUID.get(view.getMembers().get(0)));
            detector.detect(reference, clusterPersistence.getCurrent());
            NodeTrait<Map<String, ConsistentMessage>, Boolean> consistence = clusterPersistence.getCurrent().getTrait(NodeTrait.Type.CONSISTENCE);
            if (consistence != null && consistence.get() != null) {
                FineLoggerFactory.getLogger().info("Consistence with node {}: {}", reference.getID(), consistence.get());
            }
            if (view instanceof MergeView) {
                EventDispatcher.fire(ClusterViewEvent.MERGE_VIEW, new ClusterMergeView());
            }
            joining.addAll(namesOf(joined));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * A node that joined counts as joined once it stands in the map as a Member.
     */
    private void onNodeSet(FineClusterNode node) {
        if (node.getState() == ClusterNodeState.Member && joining.remove(node.getID())) {
            FineLoggerFactory.getLogger().info("Node {}({}) joined the cluster.", node.getName(), node.getID());
            try {
                EventDispatcher.fire(ClusterViewEvent.NODE_JOINED, clusterPersistence.getNode(node.getID()));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    private static List<String> namesOf(List<Address> addresses) {
        List<String> names = new ArrayList<String>();
        for (Address address : addresses) {
            names.add(UUID.get(address));
        }
        return names;
    }

    private final ReplicatedHashMap.Notification<String, FineClusterNode> viewNotification = new ReplicatedHashMap.Notification<String, FineClusterNode>() {
        @Override
        public void entrySet(String key, final FineClusterNode value) {
            viewExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    onNodeSet(value);
                }
            });
        }

        @Override
        public void entryRemoved(String key) {
        }

        @Override
        public void viewChange(final View view, final List<Address> joined, List<Address> left) {
            viewExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    onViewChange(view, joined);
                }
            });
        }

        @Override
        public void contentsSet(Map<String, FineClusterNode> entries) {
        }

        @Override
        public void contentsCleared() {
        }
    };
}
