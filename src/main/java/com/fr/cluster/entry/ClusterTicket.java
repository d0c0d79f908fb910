package com.fr.cluster.entry;

/**
 * What a module hands the cluster (under ClusterTicketKey.KEY) so that other nodes can call its
 * service on this node.
 */
public interface ClusterTicket {

    /**
     * The type whose methods other nodes call; an Invocation names it.
     */
    Class<?> getServiceType();

    /**
     * The object on this node that runs those calls.
     */
    Object getService();
}
