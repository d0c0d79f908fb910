/*
 * Checks that with no cluster mode set the cluster layer runs as a single node. A started member
 * module has no persistence and sees only the current machine. Locks from the lock factory still
 * block other threads in the same JVM. The class rule supplies a work folder, and the class setup
 * clears the cluster mode before either test runs, so both tests share that standalone state.
 */
package com.fr.cluster;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.cluster.engine.remote.ClusterOperator;
import com.fr.cluster.lock.ClusterLock;
import com.fr.module.Module;
import com.fr.stable.Filters;
import com.fr.workspace.WorkContext;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClusterStandaloneTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void standalone() throws Exception {
        // A work directory already set for the run is kept; only when none is set does the
        // temporary folder serve.
        if (System.getProperty("fr.work.dir") == null) {
            System.setProperty("fr.work.dir", folder.newFolder("work").getAbsolutePath());
        }
        // Cleared here so the node starts standalone even if another test class set a cluster mode
        // earlier in the same JVM.
        System.clearProperty("fr.cluster.mode");
    }

    @Test
    public void viewHoldsCurrentNodeAlone() {
        Module module = new Module("ClusterMember", new ClusterMemberModule());
        module.start();
        try {
            // In standalone mode the member module creates no persistence, so the getter returns
            // null.
            assertNull(ClusterMemberModule.getClusterPersistence());
            List<ClusterNode> nodes = ClusterBridge.getView().listNodes(Filters.<ClusterNode>all());
            assertEquals(1, nodes.size());
            // The single listed node must carry this machine's ID.
            assertEquals(MachineMarker.currentID(), nodes.get(0).getID());
            assertFalse(WorkContext.getCurrent().get(ClusterOperator.class).isCluster());
        } finally {
            // Stopping in finally keeps the started module from lingering into the other test when
            // an assertion fails.
            module.stop();
        }
    }

    @Test
    public void localLockExcludesOtherThread() throws Exception {
        ClusterLock lock = ClusterBridge.getLockFactory().get(ClusterStandaloneTest.class);
        lock.lock();
        final CountDownLatch acquired = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A second lock obtained for the same class contends with the first, so this
                // thread blocks here until the main thread unlocks.
                ClusterLock other = ClusterBridge.getLockFactory().get(ClusterStandaloneTest.class);
                other.lock();
                acquired.countDown();
                other.unlock();
            }
        }).start();
        // While the main thread holds the lock, the 500 ms wait must time out, showing the other
        // thread is still blocked; after the unlock it gets up to 5 seconds to finish.
        assertFalse(acquired.await(500, TimeUnit.MILLISECONDS));
        lock.unlock();
        assertTrue(acquired.await(5, TimeUnit.SECONDS));
    }
}
