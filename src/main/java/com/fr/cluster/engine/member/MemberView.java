/*
 * Maps each member of the channel's current view to a stored node by its logical name and skips
 * members the persistence does not know. getNodeById searches that list, so a node that is stored
 * but out of the view yields null, while getCurrent comes from the persistence whether or not this
 * node is in the view.
 */
package com.fr.cluster.engine.member;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.engine.member.persistence.ClusterPersistence;
import com.fr.stable.Filter;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.View;
import org.jgroups.util.UUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of the member channel's current view: the members whose logical name (the node ID)
 * names a node of the node map.
 */
class MemberView implements ClusterView {

    private final JChannel channel;
    private final ClusterPersistence persistence;

    MemberView(JChannel channel, ClusterPersistence persistence) {
        this.channel = channel;
        this.persistence = persistence;
    }

    @Override
    public ClusterNode getCurrent() {
        return persistence.getCurrent();
    }

    @Override
    public ClusterNode getNodeById(String id) {
        // Builds the full list first, so each lookup costs one persistence read per view member.
        for (ClusterNode node : listNodes(null)) {
            if (node.getID().equals(id)) {
                return node;
            }
        }
        return null;
    }

    /**
     * A null filter accepts every node.
     */
    @Override
    public List<ClusterNode> listNodes(Filter<ClusterNode> filter) {
        List<ClusterNode> result = new ArrayList<ClusterNode>();
        View view = channel.getView();
        // Before the channel has a view, the result is empty and getNodeById returns null.
        if (view == null) {
            return result;
        }
        for (Address member : view.getMembers()) {
            ClusterNode node = persistence.getNode(UUID.get(member));
            if (node != null && (filter == null || filter.accept(node))) {
                result.add(node);
            }
        }
        return result;
    }
}
