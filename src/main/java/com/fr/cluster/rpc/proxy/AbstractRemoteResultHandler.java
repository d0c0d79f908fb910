package com.fr.cluster.rpc.proxy;

import com.fr.cluster.core.ClusterNode;
import com.fr.rpc.Invocation;

/**
 * Receives the result of a remote call from each node it was sent to.
 */
public abstract class AbstractRemoteResultHandler {

    public abstract void onSuccess(ClusterNode node, Invocation invocation, Object value);

    public abstract void onError(ClusterNode node, Invocation invocation, Throwable err);
}
