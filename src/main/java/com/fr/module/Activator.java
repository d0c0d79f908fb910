package com.fr.module;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The work of one module: what it does when the module starts and stops.
 */
public abstract class Activator {

    private Module module;

    /**
     * Listeners registered through listenEvent; the module stops them when it stops.
     */
    private final List<Listener<?>> listeners = new ArrayList<Listener<?>>();

    public abstract void start();

    public abstract void stop();

    /**
     * Runs before start, and before the sub-modules start.
     */
    public void beforeAllStart() {
    }

    /**
     * Runs after start and the sub-modules have started, even when that failed.
     */
    public void afterAllStart() {
    }

    public Module getModule() {
        return module;
    }

    void setModule(Module module) {
        this.module = module;
    }

    protected <T> void listenEvent(Event<T> event, Listener<T> listener) {
        EventDispatcher.listen(event, listener);
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    void stopListenEvents() {
        synchronized (listeners) {
            for (Listener<?> listener : listeners) {
                EventDispatcher.stopListen(listener);
            }
            listeners.clear();
        }
    }

    /**
     * Publishes values under the key, for any module of the tree to find.
     */
    @SafeVarargs
    protected final <T> void addMutable(MutableKey<T> key, T... values) {
        module.addMutable(key, values);
    }

    /**
     * All values published under the key by the modules of this tree.
     */
    public <T> Set<T> findMutable(MutableKey<T> key) {
        return module.findMutable(key);
    }
}
