package com.fr.cluster.engine.core.jchannel;

/**
 * The channels of a node. MEMBER is built from the stack file; the others are fork channels on
 * the member channel, so that a node needs one TCP port.
 */
public enum ProtocolStackType {
    /**
     * Membership, node map and cluster locks.
     */
    MEMBER("fine-cluster-member"),
    /**
     * Remote calls between nodes.
     */
    RPC("fine-cluster-rpc"),
    /**
     * Sync of resource files.
     */
    FILE_SYNC("fine-cluster-file-sync");

    private final String name;

    ProtocolStackType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
