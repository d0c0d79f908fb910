package com.fr.cluster.entry;

import com.fr.module.MutableKey;

public class ClusterTicketKey {

    /**
     * Modules publish their tickets under this key at prepare time; the cluster member module
     * serves them.
     */
    public static final MutableKey<ClusterTicket> KEY = new MutableKey<ClusterTicket>("ClusterTicket");
}
