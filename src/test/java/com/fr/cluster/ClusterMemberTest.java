/*
 * Starts two cluster members in one JVM against a temporary work and config directory. The tests
 * then run in name order (a_ to f_) and check registration in the replicated node map, the shared
 * store and cluster.properties, lib jar consistency, the cluster lock, remote calls, the cluster
 * operator, module health and the handling of a node that leaves. Node B is built by hand first,
 * with its own channel, replicated map and invoker, so it is the first member of the view; node A
 * is the module under test. The tests share static state and depend on their order: f_ disconnects
 * the peer, so it must run last.
 */
package com.fr.cluster;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.message.ConsistentMessage;
import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.cluster.engine.member.beat.NodeBeatConstants;
import com.fr.cluster.engine.member.beat.NodeBeatHelper;
import com.fr.cluster.engine.member.beat.assist.NodeBeatToRedisConfig;
import com.fr.cluster.engine.member.consistence.FineConsistenceDetector;
import com.fr.cluster.engine.member.consistence.probe.LibJarConsistenceProbe;
import com.fr.cluster.engine.member.persistence.ClusterDBPersistence;
import com.fr.cluster.engine.member.persistence.ClusterPersistence;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.cluster.engine.member.traits.LibJarTrait;
import com.fr.cluster.engine.remote.ClusterOperator;
import com.fr.cluster.engine.rpc.ClusterInvoker;
import com.fr.cluster.engine.rpc.proxy.components.DefaultRemoteResultHandler;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.lock.ClusterLock;
import com.fr.cluster.lock.ClusterLockFactory;
import com.fr.config.holder.ConfigStore;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.health.activator.ModuleHealActivator;
import com.fr.health.factory.FineModuleHealthFactory;
import com.fr.module.Module;
import com.fr.module.ModuleAttribute;
import com.fr.rpc.Invocation;
import com.fr.stable.Filters;
import com.fr.store.StateHubManager;
import com.fr.workspace.WorkContext;
import org.jgroups.JChannel;
import org.jgroups.blocks.ReplicatedHashMap;
import org.jgroups.blocks.locking.LockService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Node A runs the cluster member module; node B (the peer, first member of the view) is a
 * second member channel of this JVM with its own node map and remote calls.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterMemberTest {

    /**
     * As a class rule, the folder exists before startTwoNodes runs and is deleted after stop.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Used as node B's channel name, its node id and its key in the replicated map.
     */
    private static final String PEER = "peer-node";
    private static Module module;
    private static JChannel peerChannel;
    private static ReplicatedHashMap<String, FineClusterNode> peerMap;
    private static ClusterInvoker peerInvoker;
    private static FineClusterNode peer;

    public interface Echo {
        String echo(String text);
    }

    /**
     * The service node B hands out through its invoker; the input "fail" throws, so that d_ can
     * see an error come back to the caller's handler.
     */
    public static class EchoService implements Echo {
        @Override
        public String echo(String text) {
            if ("fail".equals(text)) {
                throw new IllegalArgumentException("echo failed");
            }
            return "peer:" + text;
        }
    }

    @BeforeClass
    public static void startTwoNodes() throws Exception {
        // A work directory set from outside is kept; otherwise the workspace path of WorkContext
        // points into the temporary folder.
        if (System.getProperty("fr.work.dir") == null) {
            System.setProperty("fr.work.dir", folder.newFolder("work").getAbsolutePath());
        }
        System.setProperty("fr.config.dir", folder.newFolder("config").getAbsolutePath());
        // Gives node A a lib jar a.jar whose digest differs from the "other digest" that the peer
        // reports, which b_ expects to be inconsistent.
        ResourceIOUtils.write("lib/a.jar", new byte[]{1, 2, 3});
        // no properties file: the node is found in the shared store, started again on another HTTP port
        ResourceIOUtils.delete("config/cluster.properties");
        // A stored record with this machine's id, the name "stored", HTTP port 8081 and state
        // NotStarted; a_ checks that the module takes over the name and updates the port to 58401.
        FineClusterNode stored = FineClusterNode.build(MachineMarker.currentID(), "stored", 8081, ClusterNodeState.NotStarted);
        stored.setIP("127.0.0.1");
        ClusterDBPersistence.getInstance().addNode(stored);
        // One port for each member channel; initial_hosts lists both, so the two channels find
        // each other.
        int portA = freePort();
        int portB = freePort();
        System.setProperty("fr.http.port", "58401");
        System.setProperty("fr.cluster.mode", "true");
        System.setProperty("fr.cluster.initial_hosts", "127.0.0.1[" + portA + "],127.0.0.1[" + portB + "]");
        // Short beat intervals and timeout, so that in f_ the peer's beat expires within the 15
        // seconds that await allows.
        NodeBeatToRedisConfig.getInstance().setTimeout(3000);
        NodeBeatToRedisConfig.getInstance().setBeatInterval(300);
        NodeBeatToRedisConfig.getInstance().setCheckInterval(300);

        // Set to portB before the peer channel is built and switched to portA before the module
        // starts, so each member binds its own port.
        System.setProperty("fr.cluster.port", String.valueOf(portB));
        peerChannel = JChannelFactory.build(ProtocolStackType.MEMBER);
        peerChannel.setName(PEER);
        // The map is created before connect, so it takes part in the channel's state transfer;
        // start(5000) fetches the state with a 5000 ms timeout.
        peerMap = new ReplicatedHashMap<String, FineClusterNode>(peerChannel);
        peerChannel.connect(ProtocolStackType.MEMBER.getName());
        peerMap.start(5000);
        peerInvoker = new ClusterInvoker(peerChannel, Collections.<ClusterTicket>singleton(new ClusterTicket() {
            @Override
            public Class<?> getServiceType() {
                return Echo.class;
            }

            @Override
            public Object getService() {
                return new EchoService();
            }
        }));
        // The peer registers itself as a Member whose lib jar trait maps a.jar to a digest that
        // differs from node A's.
        peer = FineClusterNode.build(PEER, "peer", 8081, ClusterNodeState.Member);
        peer.addTrait(new LibJarTrait(Collections.singletonMap("a.jar", "other digest")));
        peerMap.put(PEER, peer);

        System.setProperty("fr.cluster.port", String.valueOf(portA));
        // as in the start: health first, its recorder gives the node's health
        module = new Module("Server", new ModuleHealActivator());
        // AutoInvokeByParent makes the ClusterMember sub-module start when the Server module
        // starts.
        module.addSub(new Module("ClusterMember", new ClusterMemberModule()).setAttribute(ModuleAttribute.AutoInvokeByParent, "true"));
        module.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The module stops first, then the peer's map, invoker and channel.
        module.stop();
        peerMap.stop();
        peerInvoker.close();
        peerChannel.close();
        for (String key : new String[]{"fr.http.port", "fr.cluster.mode", "fr.cluster.port", "fr.cluster.initial_hosts", "fr.config.dir"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void a_nodeRegistersInMapStoreAndProperties() throws Exception {
        // Node A counts as registered once the peer's own map shows it in state Member.
        final String id = MachineMarker.currentID();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return peerMap.containsKey(id) && peerMap.get(id).getState() == ClusterNodeState.Member;
            }
        });
        // Without a properties file, the name comes from the stored record and the HTTP port comes
        // from fr.http.port.
        assertEquals("stored", peerMap.get(id).getName());
        assertEquals(id, clusterProperties().getProperty("id"));
        assertEquals(58401, peerMap.get(id).getHttpPort());
        // the store as the next start reads it
        ClusterDBPersistence store = new ClusterDBPersistence();
        // A fresh persistence object loaded from ConfigStore shows what was actually persisted,
        // not the state held in memory.
        ConfigStore.load(store);
        assertEquals(58401, store.getNode(id).getHttpPort());
        assertEquals("58401", clusterProperties().getProperty("port"));
        // The view holds two nodes: this one and the peer.
        assertEquals(2, ClusterBridge.getView().listNodes(Filters.<ClusterNode>all()).size());
        // held in map and store, the node is listed once
        assertEquals(1, Arrays.stream(ClusterMemberModule.getClusterPersistence().getAll())
                .filter(node -> id.equals(node.getID())).count());

        // A rename through the persistence must reach the peer's map, the store and
        // cluster.properties.
        ClusterMemberModule.getClusterPersistence().updateNodeName(id, "renamed");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "renamed".equals(peerMap.get(id).getName());
            }
        });
        assertEquals("renamed", ClusterDBPersistence.getInstance().getNode(id).getName());
        assertEquals("renamed", clusterProperties().getProperty("name"));
    }

    @Test
    public void b_libJarsDifferingFromReferenceAreInconsistent() throws Exception {
        final ClusterNode current = ClusterBridge.getView().getCurrent();
        // detected when this node joined the view whose first member is the peer
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return libJarMessage(current) != null;
            }
        });
        // The message text starts with "inconsistent" and names the differing jar.
        assertTrue(libJarMessage(current).toString().startsWith("inconsistent"));
        assertTrue(libJarMessage(current).toString().contains("a.jar"));

        NodeTrait<Map<String, String>, Boolean> jars = current.getTrait(NodeTrait.Type.LIB_JAR);
        // Gives the peer's trait a copy of this node's jar digests, so that a new detection finds
        // them equal.
        peer.addTrait(new LibJarTrait(new HashMap<String, String>(jars.get())));
        // A detector with only the lib jar probe, run directly instead of waiting for a view
        // change.
        FineConsistenceDetector detector = new FineConsistenceDetector(ClusterMemberModule.getClusterPersistence());
        detector.registerProbe(new LibJarConsistenceProbe());
        detector.detect(ClusterBridge.getView().getNodeById(PEER), current);
        assertTrue(libJarMessage(current).toString().startsWith("consistent"));
    }

    @Test
    public void c_clusterLockExcludesOtherNode() throws Exception {
        // A second lock factory over the peer's channel, so the same lock, named by this class, is
        // contended between two members.
        final ClusterLockFactory peerLocks = new ClusterLockFactory();
        peerLocks.setLockService(new LockService(peerChannel));
        ClusterLock lock = ClusterBridge.getLockFactory().get(ClusterMemberTest.class);
        lock.lock();
        final CountDownLatch acquired = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClusterLock peerLock = peerLocks.get(ClusterMemberTest.class);
                peerLock.lock();
                acquired.countDown();
                peerLock.unlock();
            }
        }).start();
        // While node A holds the lock, the peer's thread must not get it within one second; once A
        // unlocks, it must get it within ten.
        assertFalse(acquired.await(1, TimeUnit.SECONDS));
        lock.unlock();
        assertTrue(acquired.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void d_remoteCallReachesOtherNodeAndReportsFailure() {
        final Map<String, Object> results = new HashMap<String, Object>();
        // Records each node's value or error under its name; super.onError keeps the default error
        // handling.
        DefaultRemoteResultHandler handler = new DefaultRemoteResultHandler() {
            @Override
            public void onSuccess(ClusterNode node, Invocation invocation, Object value) {
                results.put(node.getName(), value);
            }

            @Override
            public void onError(ClusterNode node, Invocation invocation, Throwable err) {
                super.onError(node, invocation, err);
                results.put(node.getName(), err);
            }
        };
        // invokeOthers reaches every node except this one, here only the peer, so the map must be
        // exactly {"peer": "peer:hi"}.
        ClusterInvoker.invokeOthers(new Invocation(Echo.class, "echo", new Class[]{String.class}, "hi"), handler);
        assertEquals(Collections.singletonMap("peer", "peer:hi"), results);
        ClusterInvoker.invokeOthers(new Invocation(Echo.class, "echo", new Class[]{String.class}, "fail"), handler);
        // The IllegalArgumentException thrown by EchoService arrives as the error passed to
        // onError and replaces the earlier value.
        assertTrue(results.get("peer") instanceof IllegalArgumentException);
    }

    @Test
    public void e_clusterOperatorTellsClusterMode() {
        // ClusterOperator is found through the ServiceLoader lookup of WorkContext's workspace.
        assertTrue(WorkContext.getCurrent().get(ClusterOperator.class).isCluster());
    }

    @Test
    public void e_moduleHealthReachesStateService() {
        // A DEATH entry recorded with the health recorder must show up in the health that
        // NodeBeatHelper reads for this node.
        FineModuleHealthFactory.getRecorder().updateHealthInfo(FineHealthDetails.Type.UNDEFINED, FineHealthDetails.Level.DEATH, "down");
        FineHealthDetails[] health = NodeBeatHelper.getInstance().getNodeHealth(ClusterBridge.getView().getCurrent());
        assertTrue(Arrays.stream(health).anyMatch(details -> details.moduleType() == FineHealthDetails.Type.UNDEFINED
                && details.getLevel() == FineHealthDetails.Level.DEATH));
    }

    @Test
    public void f_leftNodeIsSuspendThenLosesBeatAndIsNotStarted() throws Exception {
        // Records a beat for the peer before it leaves; stopping its map and disconnecting then
        // remove it from the view.
        NodeBeatHelper.getInstance().userBeat(peer);
        peerMap.stop();
        peerChannel.disconnect();
        final ClusterPersistence persistence = ClusterMemberModule.getClusterPersistence();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The node that left turns Suspend first; then its beat expires and leaves the
                // beat list of the state service.
                return persistence.getNode(PEER).getState() == ClusterNodeState.Suspend;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !NodeBeatHelper.getInstance().getRedisNodeBeat().contains(PEER);
            }
        });
        // The peer's beat parameter entry is gone, while this node's own beat is still listed.
        assertNull(StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_PARA_TABLE).get(PEER));
        assertTrue(NodeBeatHelper.getInstance().getRedisNodeBeat().contains(MachineMarker.currentID()));
        // Updating connectivity against the current view turns the suspended peer NotStarted.
        persistence.updateConnectivity(ClusterBridge.getView());
        assertEquals(ClusterNodeState.NotStarted, persistence.getNode(PEER).getState());
    }

    /**
     * Null until the node has a consistency trait holding a value; the lib jar message is keyed by
     * the LIB_JAR type name.
     */
    private static ConsistentMessage libJarMessage(ClusterNode node) {
        NodeTrait<Map<String, ConsistentMessage>, Boolean> trait = node.getTrait(NodeTrait.Type.CONSISTENCE);
        return trait == null || trait.get() == null ? null : trait.get().get(NodeTrait.Type.LIB_JAR.name());
    }

    /**
     * Reads the file again on each call, so the returned values follow the latest write.
     */
    private static Properties clusterProperties() throws Exception {
        Properties properties = new Properties();
        properties.load(ResourceIOUtils.read("config/cluster.properties"));
        return properties;
    }

    /**
     * Polls every 100 ms and fails once 15 seconds have passed; an exception thrown by the
     * condition goes straight to the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed again on return, so the
        // member channel can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
