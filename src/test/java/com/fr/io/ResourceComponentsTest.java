/*
 * Each test gets a fresh config folder, and setUp captures the user's repository name before any
 * component starts. tearDown terminates all components even after a failed assertion. The layer
 * test starts CACHE and ARCH and checks which repository each one sees, then stops them and checks
 * the original repository is current again. The cache test enables memory cache mode through
 * SyncModuleContext and records build events. It then checks reads served from the cache and
 * switches to a shared repository while the sync module runs.
 */
package com.fr.io;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.io.base.events.SyncCacheEvents;
import com.fr.io.base.layer.Component;
import com.fr.io.base.layer.ComponentsLauncher;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.module.Module;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The components of a standalone node: layer order, the cache mode and repository switches.
 */
public class ResourceComponentsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String user;

    @Before
    public void setUp() throws Exception {
        if (System.getProperty("fr.work.dir") == null) {
            System.setProperty("fr.work.dir", folder.newFolder("work").getAbsolutePath());
        }
        System.setProperty("fr.config.dir", folder.newFolder("config").getAbsolutePath());
        // Captured while the current repository is still the user's own; later assertions compare
        // the CACHE_-prefixed names against it.
        user = ResourceModuleContext.getCurrentRepo().getRepoName();
    }

    @After
    public void tearDown() {
        // Stops whatever the test left running, so the next test begins with no components.
        ComponentsLauncher.terminate();
        System.clearProperty("fr.config.dir");
    }

    @Test
    public void layersStartInOrderAndStopInReverse() {
        ComponentsLauncher.startComponents(Component.CACHE, Component.ARCH);
        // ARCH was activated before CACHE masked the user's repository
        assertEquals(user, SyncModuleContext.getArchContext().getArchitecture().getRepository().getRepoName());
        assertEquals("CACHE_" + user, currentRepo());
        // Stopping is also listed in a different order. Afterwards no component remains and the
        // user's repository is current again, so CACHE's mask was removed.
        ComponentsLauncher.stopComponents(Component.ARCH, Component.CACHE);
        assertTrue(ComponentsLauncher.collectComponents().isEmpty());
        assertEquals(user, currentRepo());
    }

    @Test
    public void cacheModeBuildsCacheAndSwitchRebuildsIt() throws Exception {
        final List<Boolean> events = new ArrayList<Boolean>();
        Listener<Boolean> listener = new Listener<Boolean>() {
            @Override
            public void on(Event event, Boolean param) {
                events.add(param);
            }
        };
        EventDispatcher.listen(SyncCacheEvents.BUILD_COMPLETED, listener);
        // With the cache mode not yet set, build fires no BUILD_COMPLETED event.
        SyncModuleContext.build();
        assertTrue(events.isEmpty());
        // Setting MEMORY starts ARCH and CACHE and fires the event twice, recorded here as false
        // then true.
        SyncModuleContext.setCacheMode(CacheMode.MEMORY);
        // The listener is removed at once so later builds, such as those from the repository
        // switch, add no events.
        EventDispatcher.stopListen(listener);
        assertEquals(EnumSet.of(Component.ARCH, Component.CACHE), ComponentsLauncher.collectComponents());
        assertEquals(Arrays.asList(false, true), events);

        // contents read are cached until written through the repository
        ResourceIOUtils.write("reportlets/c.txt", "1".getBytes());
        assertEquals("1", read("reportlets/c.txt"));
        // Writing straight to disk under the work root bypasses ResourceIOUtils, so the cache is
        // not told and still returns 1.
        Files.write(new File(ResourceModuleContext.getCurrentRepo().getWorkRoot(), "reportlets/c.txt").toPath(), "2".getBytes());
        assertEquals("1", read("reportlets/c.txt"));
        ResourceIOUtils.write("reportlets/c.txt", "3".getBytes());
        // A write through ResourceIOUtils replaces the cached content.
        assertEquals("3", read("reportlets/c.txt"));

        Module module = new Module("ResourceSync", new ResourceSyncActivator());
        module.start();
        try {
            // Installs a SHARED profile over a new folder and names it shared, so switchTo can
            // select it by that name.
            ResourceModuleContext.getInstaller().install(ProfileFactory.create("SHARED", "shared", folder.newFolder("shared").getAbsolutePath()));
            ResourceModuleContext.getManager().switchTo("shared");
            assertTrue(ResourceModuleContext.getConfig().isRepoShared());
            // built in the background for a shared repository
            for (int i = 0; i < 100 && !"CACHE_shared".equals(currentRepo()); i++) {
                Thread.sleep(100);
            }
            assertEquals("CACHE_shared", currentRepo());
            ResourceModuleContext.getManager().switchTo(user);
            // Switching back needs no polling: the cache wrapper is current as soon as switchTo
            // returns.
            assertEquals("CACHE_" + user, currentRepo());
        } finally {
            module.stop();
            // Resets the cache mode even when an assertion fails, so caching does not stay on for
            // the rest of the run.
            SyncModuleContext.setCacheMode(CacheMode.NONE);
        }
    }

    private static String currentRepo() {
        return ResourceModuleContext.getCurrentRepo().getRepoName();
    }

    private static String read(String path) throws Exception {
        try (InputStream in = ResourceIOUtils.read(path)) {
            // The bytes are decoded with the platform default charset; the files written here hold
            // ASCII digits only.
            return new String(in.readAllBytes());
        }
    }
}
