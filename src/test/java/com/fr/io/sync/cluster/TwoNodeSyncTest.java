/*
 * Starts two cluster nodes in one JVM and checks that resource writes on the first node reach the
 * second node's folder. Setup builds the peer first on port B: a member channel whose replicated
 * node map lists it as a Member, and a file sync channel driving a ResourceSyncManager over a temp
 * folder. Setup then starts node A's module tree on port A, while the peer is already connected.
 * The tests share this static state and run in name order, so later tests depend on earlier ones.
 * Teardown stops A's modules, then the peer, and clears the system properties it set, except
 * fr.work.dir.
 */
package com.fr.io.sync.cluster;

import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.cluster.engine.rpc.ClusterInvoker;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.health.activator.ModuleHealActivator;
import com.fr.io.ResourceSyncActivator;
import com.fr.io.SyncModuleContext;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.module.Activator;
import com.fr.module.Module;
import com.fr.module.ModuleAttribute;
import org.jgroups.JChannel;
import org.jgroups.blocks.ReplicatedHashMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Node A runs the cluster member and resource sync modules; node B (the peer) is a member channel
 * of this JVM with a ResourceSyncManager on its file sync fork, over its own folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoNodeSyncTest {

    /**
     * One temporary folder for the whole class holds the config and peer folders, and the work
     * folder when none is preset; it is deleted after the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The peer's channel name, its key in the node map, and the calibration node id that test d
     * moves to.
     */
    private static final String PEER = "peer-sync-node";
    private static Module root;
    private static JChannel peerChannel;
    /**
     * The peer's copy of the member map; its PEER entry is what shows the peer to node A as a
     * Member.
     */
    private static ReplicatedHashMap<String, FineClusterNode> peerMap;
    private static ClusterInvoker peerInvoker;
    private static ResourceSyncManager peerManager;
    private static File peerRoot;
    /**
     * A's work root, taken from the current repository before any cache mode change.
     */
    private static File workA;
    /**
     * The repository name before test d rebuilds it, so that test can check the SYNC_CACHE_
     * prefix.
     */
    private static String user;

    @BeforeClass
    public static void startTwoNodes() throws Exception {
        // A work dir given on the command line is kept; it is set before the current repository is
        // read on the next lines.
        if (System.getProperty("fr.work.dir") == null) {
            System.setProperty("fr.work.dir", folder.newFolder("work").getAbsolutePath());
        }
        System.setProperty("fr.config.dir", folder.newFolder("config").getAbsolutePath());
        workA = new File(ResourceModuleContext.getCurrentRepo().getWorkRoot());
        user = ResourceModuleContext.getCurrentRepo().getRepoName();
        // boot.cpt exists on A before either node starts, so test b can check that it is copied to
        // the peer.
        write(new File(workA, "reportlets/boot.cpt"), "boot");
        int portA = ResourceSyncClusterTest.freePort();
        int portB = ResourceSyncClusterTest.freePort();
        System.setProperty("fr.cluster.mode", "true");
        // Both ports are listed, so each channel can find the other on loopback.
        System.setProperty("fr.cluster.initial_hosts", "127.0.0.1[" + portA + "],127.0.0.1[" + portB + "]");

        // The port property is switched to B while the peer's channels are built, and back to A
        // before A's modules start.
        System.setProperty("fr.cluster.port", String.valueOf(portB));
        peerChannel = JChannelFactory.build(ProtocolStackType.MEMBER);
        peerChannel.setName(PEER);
        peerMap = new ReplicatedHashMap<String, FineClusterNode>(peerChannel);
        // The file sync channel is built now but connected only after the member channel has
        // joined and the map holds the peer's entry.
        JChannel peerSync = JChannelFactory.build(ProtocolStackType.FILE_SYNC);
        peerChannel.connect(ProtocolStackType.MEMBER.getName());
        // Waits up to 5000 ms for the replicated map's initial state.
        peerMap.start(5000);
        // serves no service: remote calls to the peer fail at once
        peerInvoker = new ClusterInvoker(peerChannel, Collections.<ClusterTicket>emptyList());
        peerMap.put(PEER, FineClusterNode.build(PEER, "peer", 8081, ClusterNodeState.Member));
        peerSync.connect(ProtocolStackType.FILE_SYNC.getName());
        peerRoot = folder.newFolder("peer");
        // The manager is closed in stop, and also in test e to make the peer stop confirming.
        peerManager = ResourceSyncClusterTest.manager(peerSync, peerRoot);

        System.setProperty("fr.cluster.port", String.valueOf(portA));
        // as the start builds it: health, cluster member, resource sync
        root = new Module("Health", new ModuleHealActivator());
        // Each sub module is marked AutoInvokeByParent, so root.start also prepares and starts it.
        for (Activator activator : new Activator[]{new ClusterMemberModule(), new ResourceSyncActivator()}) {
            root.addSub(new Module(activator.getClass().getSimpleName(), activator).setAttribute(ModuleAttribute.AutoInvokeByParent, "true"));
        }
        root.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        root.stop();
        peerManager.close();
        peerMap.stop();
        peerInvoker.close();
        peerChannel.close();
        for (String key : new String[]{"fr.cluster.mode", "fr.cluster.port", "fr.cluster.initial_hosts", "fr.config.dir"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void a_firstNodeClaimsCalibrationAndWritesReachTheOther() throws Exception {
        // The write returns only after going through A's sync, so the peer's file is checked at
        // once, with no wait.
        assertTrue(SyncModuleContext.isBuildCompleted());
        assertEquals(MachineMarker.currentID(), ResourceSyncConfig.getInstance().getCalibrationNode());
        ResourceIOUtils.write("reportlets/a.cpt", "a".getBytes());
        assertEquals("a", read(new File(peerRoot, "reportlets/a.cpt")));
    }

    @Test
    public void b_otherNodeGetsTheCalibrationFilesButNotItsNodeFiles() throws Exception {
        // The peer asks A, the calibration node, for support; boot.cpt arrives, but A's config
        // folder does not.
        assertTrue(peerManager.requestSupport(MachineMarker.currentID()).get());
        assertEquals("boot", read(new File(peerRoot, "reportlets/boot.cpt")));
        assertFalse(new File(peerRoot, "config").exists());
    }

    @Test
    public void c_fileChangedByHandOnCalibrationNodeReachesTheOther() throws Exception {
        write(new File(workA, "reportlets/hand.cpt"), "hand");
        File target = new File(peerRoot, "reportlets/hand.cpt");
        // A hand edit is not made through a write call, so this polls for up to 100 × 100 ms = 10
        // s.
        for (int i = 0; i < 100 && !target.isFile(); i++) {
            Thread.sleep(100);
        }
        assertEquals("hand", read(target));
    }

    @Test
    public void d_cacheModeRebuildKeepsSyncAndCalibrationMoves() throws Exception {
        SyncModuleContext.setCacheMode(CacheMode.MEMORY);
        // The rebuilt repository carries the SYNC_CACHE_ prefix, and writes through it still reach
        // the peer.
        assertEquals("SYNC_CACHE_" + user, ResourceModuleContext.getCurrentRepo().getRepoName());
        ResourceIOUtils.write("reportlets/d.cpt", "d".getBytes());
        assertEquals("d", read(new File(peerRoot, "reportlets/d.cpt")));

        SyncModuleContext.setCalibrationNode(PEER);
        assertEquals(PEER, ResourceSyncConfig.getInstance().getCalibrationNode());
        // Once calibration moves to the peer, A's monitor is no longer running.
        assertFalse(SyncModuleContext.getFsyncContext().getArchitecture().getMonitor().isRunning());
    }

    @Test
    public void e_writeNotConfirmedByTheOtherReportsFailure() throws Exception {
        // With a 300 ms send timeout, one retry and the peer's manager closed, no node confirms
        // and write returns false; this runs last because it leaves the peer closed.
        ResourceSyncConfig.getInstance().setSendTimeout(300);
        ResourceSyncConfig.getInstance().setRetryCount(1);
        peerManager.close();
        assertFalse(ResourceIOUtils.write("reportlets/e.cpt", "e".getBytes()));
    }

    /**
     * Both helpers use the platform default charset, so they agree with each other and with
     * getBytes in the tests.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
