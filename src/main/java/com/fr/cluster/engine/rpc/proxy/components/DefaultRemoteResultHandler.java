package com.fr.cluster.engine.rpc.proxy.components;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.exception.ClusterNodeNotReadyException;
import com.fr.cluster.rpc.proxy.AbstractRemoteResultHandler;
import com.fr.log.FineLoggerFactory;
import com.fr.rpc.Invocation;

/**
 * Handles the outcomes of RPC calls to other cluster nodes. Successes are ignored. Each failure is
 * logged as a block framed by dashed lines that names the calling node, the target node, the
 * invocation and the error. A ClusterNodeNotReadyException is logged by its message only, while
 * any other error is logged with its stack trace.
 */
public class DefaultRemoteResultHandler extends AbstractRemoteResultHandler {
    @Override
    public void onSuccess(ClusterNode node, Invocation invocation, Object value) {
    }

    @Override
    public void onError(ClusterNode node, Invocation invocation, Throwable err) {
        FineLoggerFactory.getLogger().error("------------------------------------------------------------");
        // The sender's name comes from the current cluster view, so the view must have a current
        // node whenever an error is reported.
        FineLoggerFactory.getLogger().error("RPC Error from " + ClusterBridge.getView().getCurrent().getName() + " to " + node.getName() + ".");
        FineLoggerFactory.getLogger().error("Invocation : " + invocation.toString());
        FineLoggerFactory.getLogger().error("Error :");
        if (err instanceof ClusterNodeNotReadyException) {
            FineLoggerFactory.getLogger().error(err.getMessage());
        } else {
            FineLoggerFactory.getLogger().error(err.getMessage(), err);
        }
        FineLoggerFactory.getLogger().error("------------------------------------------------------------");
    }


}
