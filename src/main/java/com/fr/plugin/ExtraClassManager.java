package com.fr.plugin;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.injectable.PluginModule;
import com.fr.plugin.observer.PluginEventType;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The core extensions of the running plugins. From its creation on it follows the plugin events:
 * a plugin counts as running from AfterRun until BeforeStop.
 */
public class ExtraClassManager {

    private static final ExtraClassManager INSTANCE = new ExtraClassManager();

    private final Set<PluginContext> running = new CopyOnWriteArraySet<PluginContext>();

    public static ExtraClassManager getInstance() {
        return INSTANCE;
    }

    private ExtraClassManager() {
        EventDispatcher.listen(PluginEventType.AfterRun, new Listener<PluginContext>() {
            @Override
            public void on(Event event, PluginContext param) {
                running.add(param);
            }
        });
        EventDispatcher.listen(PluginEventType.BeforeStop, new Listener<PluginContext>() {
            @Override
            public void on(Event event, PluginContext param) {
                running.remove(param);
            }
        });
    }

    /**
     * @return the ExtraCore extensions of the tag over all running plugins, empty when none
     */
    public <T> Set<T> getArray(String tag) {
        Set<T> result = new LinkedHashSet<T>();
        for (PluginContext context : running) {
            result.addAll(context.getRuntime().<T>get(PluginModule.ExtraCore, tag));
        }
        return result;
    }
}
