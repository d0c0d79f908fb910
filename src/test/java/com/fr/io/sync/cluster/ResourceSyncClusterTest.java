/*
 * setUp shortens the ResourceSyncConfig timings and builds two JGroups channels on free loopback
 * ports, each listing both ports as initial hosts, then connects both to one cluster name. A's
 * receiver hands every incoming message to confirmReceived, which is how futures from
 * sendWithFuture learn of confirmations. B's manager applies messages to its own folder. dropFirst
 * replaces B's receiver with one that counts every message and drops the first ones. Tests cover a
 * plain confirmed write, retries, failure with an alert, a node leaving, a repeated send of one
 * message, and an address outside the view.
 */
package com.fr.io.sync.cluster;

import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.io.base.arch.ResourceArchitectureProvider;
import com.fr.io.repository.LocalResourceRepository;
import com.fr.io.sync.SyncContext;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.locale.InterProviderFactory;
import com.fr.message.impl.BaseMessagePoolImpl;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.util.UUID;
import org.jgroups.util.Util;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The protocol of ResourceSyncCluster between two channels on loopback: node A sends, node B runs
 * a ResourceSyncManager over its own folder.
 */
public class ResourceSyncClusterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JChannel channelA;
    private JChannel channelB;
    private ResourceSyncCluster cluster;
    private ResourceSyncManager managerB;
    private File rootB;
    private final AtomicInteger received = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        System.setProperty("fr.config.dir", folder.newFolder("config").getAbsolutePath());
        ResourceSyncConfig config = ResourceSyncConfig.getInstance();
        // Short timings let a send that is never confirmed use up its retries within a test; the
        // message counts asserted below depend on a retry count of 2.
        config.setSendTimeout(400);
        config.setRetryInterval(50);
        config.setRetryCount(2);
        config.setSendingCheckInterval(50);
        // Both ports are picked before either channel is built, because each channel lists both as
        // initial hosts so A and B can find each other.
        int portA = freePort();
        int portB = freePort();
        channelA = channel("A", portA, portA, portB);
        channelB = channel("B", portB, portA, portB);
        channelA.connect("io-sync-test");
        // Both channels are connected before the cluster wraps A and before B's manager starts
        // listening.
        channelB.connect("io-sync-test");

        cluster = new ResourceSyncCluster(channelA);
        channelA.setReceiver(new ReceiverAdapter() {
            @Override
            public void receive(Message msg) {
                try {
                    // Each message is deserialized as a SyncMessage and passed along with its
                    // sender address.
                    cluster.confirmReceived((SyncMessage) Util.objectFromByteBuffer(msg.getBuffer()), msg.getSrc());
                } catch (Exception e) {
                    // receive cannot throw checked exceptions, so a failed deserialization is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
        rootB = folder.newFolder("b");
        managerB = manager(channelB, rootB);
    }

    @After
    public void tearDown() {
        // Closes A's sync cluster and B's manager, then clears the config folder property set in
        // setUp.
        cluster.close();
        managerB.close();
        System.clearProperty("fr.config.dir");
    }

    @Test
    public void confirmedWriteIsAppliedOnTheOtherNode() throws Exception {
        assertTrue(send(channelB.getAddress()));
        // A true result alone is not enough; the bytes must also have reached B's folder under the
        // same relative path.
        assertEquals("x", new String(Files.readAllBytes(new File(rootB, "reportlets/a.cpt").toPath())));
    }

    @Test
    public void unconfirmedSendIsRetriedThenFailsWithAlert() throws Exception {
        // B drops every message, so no confirmation ever arrives.
        dropFirst(Integer.MAX_VALUE);
        // The pool size is taken beforehand so the alert is found at that index.
        int messages = BaseMessagePoolImpl.getInstance().getMessages().size();
        assertFalse(send(channelB.getAddress()));
        // the first send and the two retries ResourceSyncConfig sets
        assertEquals(3, received.get());
        // The alert carries the localized sync failure text for this machine's ID.
        assertEquals(InterProviderFactory.getProvider().getLocText("Fine-Core_Resource_sync_failed", MachineMarker.currentID()),
                BaseMessagePoolImpl.getInstance().getMessages().get(messages).getMessage());
    }

    @Test
    public void sendConfirmedAfterTimeoutAndRetry() throws Exception {
        // Only the first message is dropped, so the retry after the timeout is handled: B sees two
        // messages and writes the file.
        dropFirst(1);
        assertTrue(send(channelB.getAddress()));
        assertEquals(2, received.get());
        assertTrue(new File(rootB, "reportlets/a.cpt").isFile());
    }

    @Test
    public void nodeLeavingBeforeItConfirmsCountsAsConfirmedOnRetry() throws Exception {
        // B never confirms anything, so the future can end true only because B has left the view
        // by the time a retry is due.
        dropFirst(Integer.MAX_VALUE);
        Future<Boolean> result = cluster.sendWithFuture(new Address[]{channelB.getAddress()},
                SyncMessage.write("reportlets/a.cpt", "x".getBytes()));
        channelB.disconnect();
        assertTrue(result.get());
    }

    /**
     * The timeout fails the test instead of hanging if a waiter never finishes.
     */
    @Test(timeout = 20000)
    public void waiterOfAMessageSentAgainUnderItsKeyEndsAtItsDeadline() throws Exception {
        dropFirst(Integer.MAX_VALUE);
        SyncMessage message = SyncMessage.write("reportlets/a.cpt", "x".getBytes());
        Future<Boolean> first = cluster.sendWithFuture(new Address[]{channelB.getAddress()}, message);
        // Sending the same message object again reuses its key, yet the first future must still
        // end false within its own deadline.
        cluster.sendWithFuture(new Address[]{channelB.getAddress()}, message);
        assertFalse(first.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void addressOutsideTheViewCountsAsConfirmed() throws Exception {
        // A random UUID belongs to no member of the view, so the send counts as confirmed and
        // nothing reaches B.
        assertTrue(send(UUID.randomUUID()));
        assertFalse(new File(rootB, "reportlets/a.cpt").exists());
    }

    /**
     * B drops the first count messages and handles the others.
     */
    private void dropFirst(final int count) {
        channelB.setReceiver(new ReceiverAdapter() {
            @Override
            public void receive(Message msg) {
                // Every message increments the counter, dropped or not, so received counts all
                // attempts; only those past count are applied by managerB.
                if (received.incrementAndGet() > count) {
                    managerB.receive(msg);
                }
            }
        });
    }

    private boolean send(Address address) throws Exception {
        return cluster.sendWithFuture(new Address[]{address},
                SyncMessage.write("reportlets/a.cpt", "x".getBytes())).get();
    }

    /**
     * A channel of the member stack on 127.0.0.1 with the given ports.
     */
    static JChannel channel(String name, int port, int portA, int portB) throws Exception {
        // The member stack is read from the test class path and its placeholders replaced as
        // literal text; if the resource text differs, replace changes nothing and the placeholders
        // stay.
        String stack;
        try (InputStream in = ResourceSyncClusterTest.class.getClassLoader().getResourceAsStream("cluster-stack.xml")) {
            stack = new String(in.readAllBytes());
        }
        stack = stack.replace("${fr.cluster.port:7800}", String.valueOf(port))
                .replace("${fr.cluster.initial_hosts:127.0.0.1[7800]}", "127.0.0.1[" + portA + "],127.0.0.1[" + portB + "]");
        JChannel channel = new JChannel(new ByteArrayInputStream(stack.getBytes()));
        channel.setName(name);
        return channel;
    }

    /**
     * A listening manager over the folder.
     */
    static ResourceSyncManager manager(JChannel channel, File root) {
        LocalResourceRepository repository = new LocalResourceRepository(root.getName(), root.getAbsolutePath(), false);
        ResourceArchitectureProvider architecture = new ResourceArchitectureProvider();
        // The architecture is bound to the repository before both go into the SyncContext, and the
        // manager starts listening only after its context is bound.
        architecture.bind(repository);
        ResourceSyncManager manager = new ResourceSyncManager(channel);
        manager.bind(new SyncContext(architecture, repository, manager));
        manager.startListen();
        return manager;
    }

    static int freePort() throws Exception {
        // Port 0 makes the system pick a free port. The socket is closed on return, so the port is
        // free for the channel but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
