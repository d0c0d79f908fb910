package com.fr.io.sync.cluster;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.sync.SyncContext;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The sync end of a node on the file sync channel. It applies the writes and deletes of the other
 * nodes to the concrete repository and confirms each, answers a support request with its resource
 * files, and sends the changes of this node.
 */
public class ResourceSyncManager extends ReceiverAdapter {

    private final JChannel channel;
    private final ResourceSyncCluster cluster;
    /**
     * Runs the received messages one at a time, off the channel's threads, so that confirmations
     * keep arriving while a support request is answered.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory("ResourceSyncManager"));
    private final ExecutorService requester = Executors.newSingleThreadExecutor(new NamedThreadFactory("ResourceSyncRequester"));
    private volatile SyncContext context;

    public ResourceSyncManager(JChannel channel) {
        this.channel = channel;
        this.cluster = new ResourceSyncCluster(channel);
    }

    void bind(SyncContext context) {
        this.context = context;
    }

    void startListen() {
        channel.setReceiver(this);
    }

    @Override
    public void receive(Message msg) {
        final SyncMessage message;
        try {
            message = (SyncMessage) Util.objectFromByteBuffer(msg.getBuffer());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return;
        }
        final Address source = msg.getSrc();
        FineLoggerFactory.getLogger().debug("{} is received from {}", message, source);
        if (message.getEvent() == SyncMessage.CONFIRM) {
            cluster.confirmReceived(message, source);
            return;
        }
        worker.submit(new Runnable() {
            @Override
            public void run() {
                handle(message, source);
            }
        });
    }

    /**
     * A message that fails is not confirmed, so its sender retries it.
     */
    private void handle(SyncMessage message, Address source) {
        try {
            ResourceRepository repository = context.getConcreteRepository();
            switch (message.getEvent()) {
                case SyncMessage.WRITE:
                    repository.write(message.getPath(), message.getData());
                    context.getArchitecture().getMonitor().mark(message.getPath());
                    break;
                case SyncMessage.DELETE:
                    repository.delete(message.getPath());
                    context.getArchitecture().getMonitor().mark(message.getPath());
                    break;
                case SyncMessage.SUPPORT_REQUEST:
                    support(source);
                    break;
                default:
                    FineLoggerFactory.getLogger().error("Unknown {} from {}", message, source);
                    return;
            }
            cluster.send(new Address[]{source}, SyncMessage.confirm(message));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Cannot apply " + message + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sends every resource file to the node that asked, and waits until it confirmed them all.
     */
    private void support(Address source) throws Exception {
        ResourceRepository repository = context.getConcreteRepository();
        List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
        for (String path : context.getArchitecture().listResources()) {
            InputStream in = repository.read(path);
            if (in != null) {
                try {
                    results.add(cluster.sendWithFuture(new Address[]{source}, SyncMessage.write(path, in.readAllBytes())));
                } finally {
                    ResourceIOUtils.close(in);
                }
            }
        }
        for (Future<Boolean> result : results) {
            if (!result.get()) {
                throw new IOException("Support of " + source + " is not confirmed.");
            }
        }
        FineLoggerFactory.getLogger().info("{} resource files sent to {}.", results.size(), source);
    }

    /**
     * Sends the message to every other node and waits for their confirmations.
     *
     * @return whether every node confirmed it
     */
    public boolean sync(SyncMessage message) {
        try {
            return cluster.sendWithFuture(null, message).get();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sends the file as it is now on disk (or its deletion) to the other nodes.
     */
    void syncChanged(String path) {
        InputStream in = context.getArchitecture().getRepository().read(path);
        if (in == null) {
            sync(SyncMessage.delete(path));
            return;
        }
        try {
            sync(SyncMessage.write(path, in.readAllBytes()));
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        } finally {
            ResourceIOUtils.close(in);
        }
    }

    /**
     * Asks the node for its resource files in the background.
     *
     * @return whether the node sent them all and confirmed the request
     */
    Future<Boolean> requestSupport(final String nodeId) {
        return requester.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ClusterNode node = ClusterBridge.getView().getNodeById(nodeId);
                Address address = node == null ? null : ClusterEngineUtils.transformAddress(node, channel.getView().getMembers());
                if (address == null) {
                    FineLoggerFactory.getLogger().warn("Calibration node {} is not in the cluster, no bootstrap sync.", nodeId);
                    return false;
                }
                return cluster.sendWithFuture(new Address[]{address}, SyncMessage.supportRequest()).get();
            }
        });
    }

    public void close() {
        requester.shutdownNow();
        worker.shutdownNow();
        cluster.close();
    }
}
