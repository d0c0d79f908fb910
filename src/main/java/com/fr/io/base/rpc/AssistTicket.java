/*
 * Registers the single ClusterResourceAssist instance as a cluster service, so remote invocations
 * from other nodes that name ClusterResourceAssist run on that instance.
 */
package com.fr.io.base.rpc;

import com.fr.cluster.entry.ClusterTicket;

/**
 * Serves ClusterResourceAssist to the other nodes.
 */
public class AssistTicket implements ClusterTicket {

    private static final AssistTicket INSTANCE = new AssistTicket();

    public static AssistTicket getInstance() {
        return INSTANCE;
    }

    @Override
    public Class<?> getServiceType() {
        return ClusterResourceAssist.class;
    }

    @Override
    public Object getService() {
        return ClusterResourceAssist.getInstance();
    }
}
