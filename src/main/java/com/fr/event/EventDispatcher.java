/*
 * Keeps a list of listeners, each with an optional filter, for every event; listen adds to it,
 * stopListen removes a listener from every list, and fire calls the accepted listeners in
 * registration order in the firing thread.
 */
package com.fr.event;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events to their listeners, synchronously in the firing thread.
 */
public class EventDispatcher {

    private static final Map<Event, List<Registration>> LISTENERS = new ConcurrentHashMap<>();

    public static <T> void listen(Event<T> event, Listener<T> listener) {
        listen(event, listener, null);
    }

    public static <T> void listen(Event<T> event, Listener<T> listener, Filter<T> filter) {
        // computeIfAbsent creates the list only once, even when two threads make the first call
        // for an event together; a listener registered twice runs twice on each fire.
        LISTENERS.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(new Registration(listener, filter));
    }

    public static void stopListen(Listener listener) {
        for (List<Registration> registrations : LISTENERS.values()) {
            // Matches by identity and removes every registration of the listener; lists left empty
            // stay in the map.
            registrations.removeIf(registration -> registration.listener == listener);
        }
    }

    public static void fire(Event event) {
        fire(event, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> void fire(Event<T> event, T param) {
        List<Registration> registrations = LISTENERS.get(event);
        if (registrations == null) {
            return;
        }
        // The copy-on-write list is iterated as a snapshot, so a listener added or removed during
        // a fire takes effect from the next fire.
        for (Registration registration : registrations) {
            if (registration.filter != null && !registration.filter.accept(param)) {
                continue;
            }
            // A RuntimeException from one listener is logged, and the remaining listeners still
            // run.
            try {
                registration.listener.on(event, param);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    private static class Registration {
        private final Listener listener;
        private final Filter filter;

        private Registration(Listener listener, Filter filter) {
            this.listener = listener;
            this.filter = filter;
        }
    }
}
