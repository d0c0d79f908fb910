/*
 * Checks that configuration writes land in the folder named by fr.config.dir and are read back by
 * instances loaded from it. An update made through Configurations.update reaches an already loaded
 * instance as well as a fresh one. A stored cluster node keeps an in-place rename but reloads in
 * state NotStarted. A worker that throws leaves neither the live value nor the stored value
 * changed. Each test gets its own temporary folder, set before the test and cleared after it.
 */
package com.fr.config;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.engine.member.beat.assist.NodeBeatToRedisConfig;
import com.fr.cluster.engine.member.persistence.ClusterDBPersistence;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.config.holder.Conf;
import com.fr.config.holder.ConfigStore;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ConfigStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Set before each test so ConfigStore reads and writes inside that test's fresh folder,
        // and no test sees values another one stored.
        System.setProperty("fr.config.dir", folder.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() {
        System.clearProperty("fr.config.dir");
    }

    /**
     * A second instance loaded from the same folder stands for another node, or this one restarted.
     */
    private static <T extends Configuration> T otherNode(Class<T> type) throws Exception {
        // Built through the no-argument constructor by reflection, so every type passed here needs
        // one; load then fills the new instance from the store.
        T configuration = type.getDeclaredConstructor().newInstance();
        ConfigStore.load(configuration);
        return configuration;
    }

    @Test
    public void updateIsReadByOtherNodeAndAfterRestart() throws Exception {
        NodeBeatToRedisConfig other = otherNode(NodeBeatToRedisConfig.class);
        // 40000 is the value expected before any update has been stored.
        assertEquals(40000, (int) other.getTimeout());
        Configurations.update(new WorkerAdaptor(NodeBeatToRedisConfig.class) {
            @Override
            public void run() {
                NodeBeatToRedisConfig.getInstance().setTimeout(1234);
            }
        });
        // The instance loaded before the update sees 1234 as well, so the change reaches instances
        // already loaded, not only new ones.
        assertEquals(1234, (int) other.getTimeout());
        // A new load reads 1234 back from the folder, as a restarted node would.
        assertEquals(1234, (int) otherNode(NodeBeatToRedisConfig.class).getTimeout());
    }

    @Test
    public void inPlaceChangeOfStoredNodeIsPersistedWithoutItsState() throws Exception {
        FineClusterNode node = new FineClusterNode();
        node.setID("n1");
        node.setName("first");
        node.setState(ClusterNodeState.Member);
        ClusterDBPersistence.getInstance().addNode(node);
        // The rename is applied to the stored node in place, not by adding the node again.
        ClusterDBPersistence.getInstance().updateNodeName("n1", "renamed");
        ClusterNode stored = otherNode(ClusterDBPersistence.class).getNode("n1");
        assertEquals("renamed", stored.getName());
        // The node was added as Member yet reloads as NotStarted, so the state is not among the
        // fields written to the store.
        assertEquals(ClusterNodeState.NotStarted, stored.getState());
    }

    @Test
    public void failedWorkerIsRolledBack() throws Exception {
        // The shared instance from ConfigContext is the object the worker changes and the first
        // assertion reads.
        final Titles titles = ConfigContext.getConfigInstance(Titles.class);
        try {
            Configurations.update(new WorkerAdaptor() {
                @Override
                public void run() {
                    titles.title.set("changed");
                    throw new IllegalStateException("boom");
                }
            });
            // Reached only if update swallowed the worker's exception; the test requires it to
            // reach the caller.
            fail();
        } catch (IllegalStateException expected) {
        }
        // Both the live instance and a new load still hold the empty initial title, so the set
        // inside the failed worker was undone and never stored.
        assertEquals("", titles.title.get());
        assertEquals("", otherNode(Titles.class).title.get());
    }

    /**
     * A minimal configuration with one string holder starting empty. It is public and static with
     * an implicit no-argument constructor, so otherNode can create it by reflection.
     */
    public static class Titles extends DefaultConfiguration {
        private Conf<String> title = Holders.simple("");
    }
}
