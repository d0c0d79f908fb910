/*
 * Checks the order of Module lifecycle calls using Recording activators that log each call into
 * one shared list. Each activator adds its name under one mutable key during prepare, so each
 * start log shows which prepared values are visible. Each activator also listens to PING, so
 * firing the event shows which modules still listen. The tests compare the whole log for
 * auto-invoked subs, a RuntimeException thrown in start, and a fatal error that ends the start.
 */
package com.fr.module;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.event.Null;
import com.fr.module.extension.Prepare;
import com.fr.stable.lifecycle.FineLifecycleFatalError;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ModuleTest {

    /**
     * Collects one name per prepared module; after stop it is empty.
     */
    private static final MutableKey<String> KEY = new MutableKey<String>("test");

    private enum Ping implements Event<Null> {
        PING
    }

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty log.
     */
    private final List<String> log = new ArrayList<String>();

    private class Recording extends Activator implements Prepare {
        private final String name;
        private final RuntimeException startFailure;
        private final Error startError;

        Recording(String name, RuntimeException startFailure, Error startError) {
            this.name = name;
            this.startFailure = startFailure;
            this.startError = startError;
        }

        public void prepare() {
            addMutable(KEY, name);
        }

        public void start() {
            // findMutable's result is copied into an ArrayList, so the log holds a snapshot of the
            // values in order.
            log.add("start " + name + " sees " + new ArrayList<String>(findMutable(KEY)));
            // The listener is registered before any throw, so a module that fails in start still
            // answers PING.
            listenEvent(Ping.PING, new Listener<Null>() {
                public void on(Event event, Null param) {
                    log.add("ping " + name);
                }
            });
            // The RuntimeException is checked before the Error; each test sets at most one.
            if (startFailure != null) {
                throw startFailure;
            }
            if (startError != null) {
                throw startError;
            }
        }

        public void stop() {
            log.add("stop " + name);
        }

        public void afterAllStart() {
            log.add("after " + name);
        }
    }

    private Module module(String name, String auto, RuntimeException failure, Error error) {
        // A null auto attribute keeps the module out of its parent's start; "true" includes it.
        return new Module(name, new Recording(name, failure, error)).setAttribute(ModuleAttribute.AutoInvokeByParent, auto);
    }

    @Test
    public void subModulesFollowTheirParentOnlyWhenAutoInvoked() {
        Module root = module("root", null, null, null)
                .addSub(module("a", "true", null, null))
                .addSub(module("manual", null, null, null))
                .addSub(module("b", "true", null, null));
        root.start();
        EventDispatcher.fire(Ping.PING);
        root.stop();
        // every prepared module's values are visible at the first start; stopped modules stop listening
        EventDispatcher.fire(Ping.PING);
        // "manual" never appears, because it is neither prepared, started nor stopped. Each sub's
        // after runs right after its own start, and root's runs last. Stop runs in reverse order:
        // b, a, then root.
        assertEquals(Arrays.asList(
                "start root sees [root, a, b]", "start a sees [root, a, b]", "after a",
                "start b sees [root, a, b]", "after b", "after root",
                "ping root", "ping a", "ping b",
                "stop b", "stop a", "stop root"), log);
        assertEquals(Collections.emptySet(), root.findMutable(KEY));
    }

    @Test
    public void failedStartStillRunsAfterAllStartAndSiblingsStart() {
        Module root = module("root", null, null, null)
                .addSub(module("bad", "true", new IllegalStateException("broken"), null)
                        .addSub(module("child", "true", null, null)))
                .addSub(module("b", "true", null, null));
        root.start();
        // child is prepared, so its name is visible, but it never starts because its parent
        // failed; the sibling b still starts.
        assertEquals(Arrays.asList(
                "start root sees [root, bad, child, b]", "start bad sees [root, bad, child, b]", "after bad",
                "start b sees [root, bad, child, b]", "after b", "after root"), log);
        root.stop();
    }

    @Test
    public void fatalErrorStopsTheStart() {
        Module root = module("root", null, null, null)
                .addSub(module("fatal", "true", null, new FineLifecycleFatalError("fatal")))
                .addSub(module("b", "true", null, null));
        try {
            root.start();
            fail();
        } catch (FineLifecycleFatalError expected) {
            // The fatal error keeps b from starting, yet after fatal and after root still run
            // before the error leaves start.
            assertEquals(Arrays.asList(
                    "start root sees [root, fatal, b]", "start fatal sees [root, fatal, b]",
                    "after fatal", "after root"), log);
        }
        // Stopping removes the modules' PING listeners, so they do not log in later tests.
        root.stop();
    }
}
