package com.fr.cluster.engine.rpc;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.exception.ClusterNodeNotReadyException;
import com.fr.cluster.engine.rpc.proxy.components.DefaultRemoteResultHandler;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.rpc.proxy.AbstractRemoteResultHandler;
import com.fr.rpc.Invocation;
import com.fr.stable.Filter;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.blocks.MethodCall;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.fork.ForkChannel;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote calls between the nodes. Each node serves the services of its cluster tickets on a fork
 * of its member channel (the node map holds the receiver of the member channel itself); a call
 * goes to every other node of the view and each node's result goes to a result handler.
 */
public class ClusterInvoker {

    private static final long TIMEOUT = 10000;
    private static final Method SERVE;

    static {
        try {
            SERVE = ClusterInvoker.class.getMethod("serve", Invocation.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static volatile ClusterInvoker current;

    private final Map<String, Object> services = new HashMap<String, Object>();
    private final ForkChannel channel;
    private final RpcDispatcher dispatcher;

    /**
     * Forks the member channel, which must be connected.
     */
    public ClusterInvoker(JChannel memberChannel, Collection<ClusterTicket> tickets) throws Exception {
        for (ClusterTicket ticket : tickets) {
            services.put(ticket.getServiceType().getName(), ticket.getService());
        }
        channel = new ForkChannel(memberChannel, ProtocolStackType.RPC.getName(), ProtocolStackType.RPC.getName());
        dispatcher = new RpcDispatcher(channel, this);
        channel.connect(ProtocolStackType.RPC.getName());
    }

    /**
     * The invoker of the running cluster member module; null when there is none.
     */
    public static void setCurrent(ClusterInvoker invoker) {
        current = invoker;
    }

    /**
     * Runs the invocation on every other node and reports each failure to DefaultRemoteResultHandler.
     */
    public static void invokeOthers(Invocation invocation) {
        invokeOthers(invocation, new DefaultRemoteResultHandler());
    }

    /**
     * Runs the invocation on every other node and waits for their results. Does nothing when no
     * cluster member module runs (standalone: there is no other node).
     */
    public static void invokeOthers(Invocation invocation, AbstractRemoteResultHandler handler) {
        ClusterInvoker invoker = current;
        if (invoker != null) {
            invoker.call(invocation, handler);
        }
    }

    private void call(Invocation invocation, AbstractRemoteResultHandler handler) {
        final ClusterNode self = ClusterBridge.getView().getCurrent();
        List<ClusterNode> others = ClusterBridge.getView().listNodes(new Filter<ClusterNode>() {
            @Override
            public boolean accept(ClusterNode node) {
                return !node.getID().equals(self.getID());
            }
        });
        Map<Address, ClusterNode> targets = new HashMap<Address, ClusterNode>();
        for (ClusterNode node : others) {
            Address address = ClusterEngineUtils.transformAddress(node, channel.getView().getMembers());
            if (address != null) {
                targets.put(address, node);
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        RspList<Object> responses;
        try {
            responses = dispatcher.callRemoteMethods(new ArrayList<Address>(targets.keySet()), new MethodCall(SERVE, invocation),
                    RequestOptions.SYNC().setTimeout(TIMEOUT).setAnycasting(true));
        } catch (Exception e) {
            for (ClusterNode node : targets.values()) {
                handler.onError(node, invocation, e);
            }
            return;
        }
        for (Map.Entry<Address, ClusterNode> target : targets.entrySet()) {
            Rsp<Object> rsp = responses.get(target.getKey());
            if (rsp != null && rsp.hasException()) {
                handler.onError(target.getValue(), invocation, unwrap(rsp.getException()));
            } else if (rsp == null || !rsp.wasReceived()) {
                handler.onError(target.getValue(), invocation,
                        new ClusterNodeNotReadyException("Node " + target.getValue().getName() + " did not answer " + invocation));
            } else {
                handler.onSuccess(target.getValue(), invocation, rsp.getValue());
            }
        }
    }

    private static Throwable unwrap(Throwable err) {
        return err instanceof InvocationTargetException && err.getCause() != null ? err.getCause() : err;
    }

    /**
     * Runs a call sent by another node on the service of this node's ticket.
     */
    public Object serve(Invocation invocation) throws Throwable {
        Object service = services.get(invocation.getServiceType());
        if (service == null) {
            throw new ClusterNodeNotReadyException("No service " + invocation.getServiceType() + " on node "
                    + ClusterBridge.getView().getCurrent().getName());
        }
        Method method = Class.forName(invocation.getServiceType()).getMethod(invocation.getMethodName(), invocation.getParameterTypes());
        try {
            return method.invoke(service, invocation.getArguments());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public void close() {
        dispatcher.stop();
        channel.close();
    }
}
