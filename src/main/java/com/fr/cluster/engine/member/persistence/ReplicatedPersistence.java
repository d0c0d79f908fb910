/*
 * Keeps the cluster's node list in a JGroups ReplicatedHashMap keyed by node ID, and registers
 * this machine's own node in it on construction. Construction looks for the local node in this
 * order: the properties file, the database's current node, then an older database record matching
 * this machine's IP and HTTP port; if all three fail it builds a fresh node. That node then gets
 * the machine ID, a new UUID, the detected port, traits and module health. It is saved to the
 * status service and put in the map, and a PersistenceNotification is attached so that later
 * changes to it are written back to the properties file. Queries read the map. The name, IP, port,
 * trait and health updaters put the edited node back into the map.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.core.PortDetectorService;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.general.GeneralUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.stable.Filters;
import com.fr.stable.StringUtils;
import org.jgroups.blocks.ReplicatedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ReplicatedPersistence implements ClusterPersistence {

    private final ReplicatedHashMap<String, FineClusterNode> nodeMap;

    ReplicatedPersistence(ReplicatedHashMap<String, FineClusterNode> map) {
        nodeMap = map;
        // Any failure while setting up the local node is logged and swallowed, so construction
        // still completes with whatever the map already holds.
        init();
    }

    private void init() {
        try {
            readAndAddCurrentNode();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * 读取或创建本机结点信息，补全traits和模块健康信息后，保存到StatusService和节点表中
     */
    private void readAndAddCurrentNode() {

        FineClusterNode currentNode = searchForCurrent();
        if (currentNode == null) {
            //都没有找到时新建结点
            currentNode = createNewCurrentNode();
        }
        // Completion runs before the status-service save and the put, so both see the final ID,
        // UUID and port.
        completeCurrentNode(currentNode);
        keepCurrentNodeToStatusService(currentNode);
        addNode(currentNode);
        // The notifier is added after the put, with the node just stored as its baseline, so only
        // later changes to this machine's entry are persisted.
        nodeMap.addNotifier(new PersistenceNotification(currentNode));
    }

    private FineClusterNode searchForCurrent() {
        //优先读取配置文件
        FineClusterNode fineClusterNode = readCurrentNodeFromProp();
        //再读数据库
        if (fineClusterNode == null) {
            fineClusterNode = (FineClusterNode) ClusterDBPersistence.getInstance().getCurrent();
        }
        //从旧数据中查找
        if (fineClusterNode == null) {
            fineClusterNode = findPossibleCurrentNode();
        }
        return fineClusterNode;
    }

    private FineClusterNode findPossibleCurrentNode() {
        //从数据库中读取不在节点表中的节点，查找ip和端口与本机一致的
        ClusterNode[] nodes = ClusterDBPersistence.getInstance().getNodes(new Filter<ClusterNode>() {
            @Override
            public boolean accept(ClusterNode obj) {
                if (nodeMap.containsKey(obj.getID())) {
                    return false;
                }
                return true;
            }
        });

        FineClusterNode config = null;

        // Every matching record is cloned and, if the clone succeeds, deleted from the database.
        // If several records match, the last one becomes the returned node.
        for (ClusterNode node : nodes) {
            FineClusterNode fineClusterNode = (FineClusterNode) node;
            if (isIPPortIdentical(fineClusterNode)) {
                try {
                    config = fineClusterNode.clone();
                    //以当前机器的ID为准
                    config.setID(MachineMarker.currentID());
                    // 删除数据库中记录的id和机器不一样的节点，它可能为机器原来的身份信息
                    ClusterDBPersistence.getInstance().removeNode(fineClusterNode.getID());
                } catch (CloneNotSupportedException e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
            }
        }
        return config;
    }

    private boolean isIPPortIdentical(FineClusterNode fineClusterNode) {
        // When the detected port equals DEFAULT_PORT, no record matches, whatever its IP.
        int port = PortDetectorService.getDetectorPort();
        return ClusterEngineUtils.getAllAddresses().contains(fineClusterNode.getIP())
                && port != NodePersistenceUtils.DEFAULT_PORT
                && fineClusterNode.getHttpPort() == port;
    }

    private FineClusterNode readCurrentNodeFromProp() {
        return NodePersistenceUtils.createNodeFromProperties();
    }

    private void completeCurrentNode(FineClusterNode currentNode) {
        // A node read from the properties file or the database may carry a different ID. It is
        // given this machine's ID, and the record under the old ID is removed from the database.
        if (!currentNode.getID().equals(MachineMarker.currentID())) {
            String oldId = currentNode.getID();
            currentNode.setID(MachineMarker.currentID());
            // 删除数据库中记录的id和机器不一样的节点，它可能为机器原来的身份信息
            ClusterDBPersistence.getInstance().removeNode(oldId);
        }
        // A fresh UUID is assigned on every construction, even for a node read back from storage.
        currentNode.setUuid(GeneralUtils.getUUID());
        int port = PortDetectorService.getDetectorPort();
        // The stored port is overwritten only when detection returned something other than
        // DEFAULT_PORT.
        if (port != NodePersistenceUtils.DEFAULT_PORT) {
            currentNode.setHttpPort(port);
        }
        for (NodeTrait trait : NodePersistenceUtils.collectTraits()) {
            currentNode.addTrait(trait);
        }
        for (FineHealthDetails details : NodePersistenceUtils.collectModuleHealth()) {
            currentNode.addModuleHeal(details);
        }
    }

    private void keepCurrentNodeToStatusService(FineClusterNode currentNode) {
        //保存到 status service
        currentNode.keepToStatusService();
    }


    private FineClusterNode createNewCurrentNode() {
        // A brand-new node starts in NotStarted with this machine's ID, name and detected port.
        return FineClusterNode.build(MachineMarker.currentID(), MachineMarker.currentName(), PortDetectorService.getDetectorPort(), ClusterNodeState.NotStarted);
    }

    /**
     * 更新当前节点的状态
     */
    @Override
    public void updateCurrentNode(ClusterNodeState currentNodeState) {
        // Relies on the local node having been put in the map during construction; the state is
        // set on the map's value without a further put.
        FineClusterNode node = nodeMap.get(MachineMarker.currentID());
        node.setState(currentNodeState);
    }

    /**
     * 新增集群结点
     */

    private void addNode(FineClusterNode node) {
        nodeMap.put(node.getID(), node);
    }

    /**
     * 删除集群结点
     */

    public void removeNode(String id) {
        nodeMap.remove(id);
    }

    @Override
    public void updateConnectivity(ClusterView view) {
        // For each node: if it is in the view, a Suspend node goes back to Member and other states
        // are left alone. If it is absent but the member detector finds it alive, it becomes
        // Suspend. If it is absent and not alive, it becomes NotStarted. For example, a Member
        // that drops out of the view but still responds becomes Suspend, and returns to Member
        // once it reappears in a view.
        Collection<FineClusterNode> values = nodeMap.values();
        for (FineClusterNode node : values) {
            if (view.getNodeById(node.getID()) != null) {
                if (node.getState() == ClusterNodeState.Suspend) {
                    FineLoggerFactory.getLogger().info("Node {} is in latest view, reset it's status to '{}'.", node.getID(), ClusterNodeState.Member);
                    node.setState(ClusterNodeState.Member);
                }
            } else {
                if (ClusterBridge.getMemberDetector().alive(node)) {
                    node.setState(ClusterNodeState.Suspend);
                    FineLoggerFactory.getLogger().info("Node {} is alive, reset it's status to '{}'.", node.getID(), ClusterNodeState.Suspend);
                } else {
                    node.setState(ClusterNodeState.NotStarted);
                    FineLoggerFactory.getLogger().info("Node {} is not in latest view, reset it's status to '{}'.", node.getID(), ClusterNodeState.NotStarted);
                }
            }
        }
    }

    @Override
    public ClusterNode getNode(String id) {
        return nodeMap.get(id);
    }

    @Override
    public ClusterNode getCurrent() {
        return getNode(MachineMarker.currentID());
    }

    @Override
    public ClusterNode[] getAll() {
        return getNodes(Filters.all());
    }

    @Override
    public ClusterNode[] getNodes(Filter<ClusterNode> filter) {
        List<FineClusterNode> nodeList = new ArrayList<FineClusterNode>();
        // A null filter selects every node; the result is a new array, which is empty when nothing
        // matches.
        Filter<ClusterNode> nodeFilter = filter == null ? Filters.all() : filter;
        for (ClusterNode node : nodeMap.values()) {
            if (nodeFilter.accept(node)) {
                nodeList.add((FineClusterNode) node);
            }
        }
        return nodeList.toArray(new ClusterNode[0]);
    }


    @Override
    public void updateNodeName(String nodeId, String nodeName) {
        // Blank IDs and IDs not in the map are ignored. The edited node is put back so the change
        // goes through the replicated map and its notifiers, including PersistenceNotification for
        // this machine's node.
        if (StringUtils.isNotBlank(nodeId)) {
            if (nodeMap.containsKey(nodeId)) {
                FineClusterNode node = nodeMap.get(nodeId);
                node.setName(nodeName);
                nodeMap.put(nodeId, node);
            }
        }
    }

    @Override
    public void updateNodeIp(String nodeId, String nodeIp) {
        if (StringUtils.isNotBlank(nodeId)) {
            if (nodeMap.containsKey(nodeId)) {
                FineClusterNode node = nodeMap.get(nodeId);
                node.setIP(nodeIp);
                nodeMap.put(nodeId, node);
            }
        }
    }

    @Override
    public void updateNodeHttpPort(String nodeId, Integer httpPort) {
        // Null or zero ports are ignored, as are blank or unknown IDs.
        if (StringUtils.isNotBlank(nodeId) && httpPort != null && httpPort != 0) {
            if (nodeMap.containsKey(nodeId)) {
                FineClusterNode node = nodeMap.get(nodeId);
                node.setHttpPort(httpPort);
                nodeMap.put(nodeId, node);
            }
        }
    }

    @Override
    public void updateNodeTrait(String nodeId, NodeTrait trait) {
        // Only an empty nodeId and a null trait are checked here, so the ID must already be in the
        // map.
        if (StringUtils.isNotEmpty(nodeId) && trait != null) {
            FineClusterNode node = nodeMap.get(nodeId);
            node.addTrait(trait);
            nodeMap.put(nodeId, node);
        }
    }

    @Override
    public void updateNodeHealth(String nodeId, FineHealthDetails health) {
        if (StringUtils.isNotEmpty(nodeId) && health != null) {
            FineClusterNode node = nodeMap.get(nodeId);
            node.addModuleHeal(health);
            nodeMap.put(nodeId, node);
        }
    }

}
