/*
 * Tests loading the native agent through FineAssist, in name order because the load happens once
 * per JVM. Test 1 loads a second copy of the class in an isolated loader with debug set. Test 2
 * points fr.fineassist at a JDK library that is not an agent and checks the stderr log for the
 * failure. Test 3 reruns the stored once-load action by reflection with the real agent, then
 * checks that doForceGC fires BEFORE_GC and GC_SUCCEED. isolatedLoader and captureErr are also
 * used by LicNativeConstructorTest.
 */
package com.fr.jvm.assist;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.event.Null;
import com.fr.jvm.util.JvmAgentUtil;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * FineAssist loads its agent once per JVM, so the tests run in order: the failed load before the
 * later call that loads the stand-in agent (system property fr.fineassist, built by
 * stubs/build-fineassist.sh). Needs -Djdk.attach.allowAttachSelf=true.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FineAssistTest {

    /**
     * Read once when the class loads; test 2 restores the property to this value.
     */
    private static final String AGENT = System.getProperty("fr.fineassist");

    @Test
    public void test1DebugPropertyMarksLoadedWithoutLoading() throws Exception {
        System.setProperty("debug", "true");
        try {
            // a class loader of its own gives a FineAssist that has not started yet
            Class<?> assist = Class.forName(FineAssist.class.getName(), true, isolatedLoader());
            // With debug set, both report true without a load; signature has no native binding and
            // throws UnsatisfiedLinkError, which reflection wraps in InvocationTargetException.
            assertEquals(true, assist.getMethod("isStartUp").invoke(null));
            assertEquals(true, assist.getMethod("containsToolsJar").invoke(null));
            try {
                assist.getMethod("signature").invoke(null);
                fail("no library should be bound");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
            }
        } finally {
            System.clearProperty("debug");
        }
    }

    @Test
    public void test2LoadOfANonAgentLibraryFailsAndIsLogged() {
        // a real library, but not the agent: it has no Agent_OnAttach
        System.setProperty("fr.fineassist", new File(System.getProperty("java.home"), "lib/" + System.mapLibraryName("net")).getPath());
        try {
            // This first isStartUp call triggers the load, and the failure is written to stderr.
            String log = captureErr(() -> assertFalse(FineAssist.isStartUp()));
            assertTrue(log, log.contains("Fine assist start failed.") && log.contains("Agent_OnAttach"));
        } finally {
            System.setProperty("fr.fineassist", AGENT);
        }
    }

    @Test
    public void test3LaterCallLoadsTheAgentAndForcesGC() throws Exception {
        assertTrue("build the agent with stubs/build-fineassist.sh", new File(AGENT).exists());
        String log = captureErr(() -> {
            try {
                // The private onceLoadAction is read by reflection and run again through
                // JvmAgentUtil.runOnce, now that fr.fineassist points at the agent again.
                Field action = FineAssist.class.getDeclaredField("onceLoadAction");
                action.setAccessible(true);
                JvmAgentUtil.runOnce((JvmAgentUtil.UniqueAction) action.get(null));
            } catch (ReflectiveOperationException e) {
                // A Runnable cannot throw checked exceptions, so reflection failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        assertTrue(log, log.contains("Fine assist start successfully."));
        assertTrue(FineAssist.isStartUp());

        final List<Event> fired = new ArrayList<Event>();
        Listener<Null> listener = new Listener<Null>() {
            @Override
            public void on(Event event, Null param) {
                fired.add(event);
            }
        };
        // Listening to every ForceGCEvent value lets the list record exactly which events fire and
        // in what order; the listener is removed in finally.
        for (ForceGCEvent event : ForceGCEvent.values()) {
            EventDispatcher.listen(event, listener);
        }
        try {
            // A return of 0 is expected for a successful forced GC.
            assertEquals(0, FineAssist.doForceGC());
        } finally {
            EventDispatcher.stopListen(listener);
        }
        assertEquals(Arrays.asList(ForceGCEvent.BEFORE_GC, ForceGCEvent.GC_SUCCEED), fired);
    }

    @Test
    public void test4ContainsToolsJarOnAJdk() {
        assertTrue(FineAssist.containsToolsJar());
    }

    /**
     * The parent is the platform loader, so class path classes load again with their own statics
     * while JDK classes are shared.
     */
    public static ClassLoader isolatedLoader() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }

    /**
     * System.err is swapped for an autoflushing buffer and restored in finally, even when the
     * runnable throws.
     */
    public static String captureErr(Runnable runnable) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            runnable.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
