/*
 * Writes the local machine's cluster node to the properties file whenever the replicated node map
 * sets an entry for this machine's ID that differs from the last seen copy. The constructor
 * captures the machine ID and the starting node. entrySet compares each update against that
 * baseline, persists a changed value through NodePersistenceUtils, then stores a clone as the new
 * baseline. The other notification callbacks do nothing.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.log.FineLoggerFactory;
import org.jgroups.Address;
import org.jgroups.View;
import org.jgroups.blocks.ReplicatedHashMap;

import java.util.List;
import java.util.Map;

public class PersistenceNotification implements ReplicatedHashMap.Notification<String, FineClusterNode> {

    private final String currentId;
    /**
     * Baseline copy of this machine's node; while it is null, because no starting node was given,
     * entrySet never persists anything.
     */
    private FineClusterNode last;

    public PersistenceNotification(FineClusterNode configNode) {
        currentId = MachineMarker.currentID();
        last = null;
        if (configNode != null) {
            FineLoggerFactory.getLogger().info("PersistenceNotification-last node init! ");
            last = configNode;
            printLastNodeInfo();
        }
    }

    private void printLastNodeInfo() {
        FineLoggerFactory.getLogger().info("PersistenceNotification-last node info: [name= {}, id= {}, ip= {}, port= {}]", last.getName(), last.getID(), last.getIP(), last.getHttpPort());
    }

    @Override
    public void entrySet(String key, FineClusterNode value) {
        // 本机节点发生更新时，写入配置文件
        if (last != null && value.getID().equals(currentId) && !last.equals(value)) {
            synchronized (this) {
                // The check is repeated inside the lock so that two concurrent sets carrying the
                // same change write the file only once.
                if (last != null && value.getID().equals(currentId) && !last.equals(value)) {
                    FineLoggerFactory.getLogger().info("PersistenceNotification-last node update! ");
                    NodePersistenceUtils.persistNodeToProperties(value);
                    printLastNodeInfo();

                    try {
                        last = value.clone();
                    } catch (CloneNotSupportedException e) {
                        FineLoggerFactory.getLogger().error(e.getMessage(), e);
                    }
                    printLastNodeInfo();
                }

            }

        }
    }

    @Override
    public void entryRemoved(String key) {

    }

    @Override
    public void viewChange(View new_view, List<Address> joined_members, List<Address> left_members) {

    }

    @Override
    public void contentsSet(Map<String, FineClusterNode> new_entries) {

    }

    @Override
    public void contentsCleared() {

    }
}
