/*
 * Pairs a plugin id with its own extension runtime; toString yields the id.
 */
package com.fr.plugin.context;

import com.fr.plugin.injectable.PluginModule;

/**
 * One plugin as the host holds it.
 */
public class PluginContext {

    private final String id;
    private final PluginRuntime runtime = new PluginRuntime();

    public PluginContext(String id) {
        this.id = id;
    }

    public PluginRuntime getRuntime() {
        return runtime;
    }

    public boolean contain(PluginModule module, String tag) {
        // PluginRuntime.get returns an empty set, not null, for an unknown module and tag, so this
        // answers false there instead of failing.
        return !runtime.get(module, tag).isEmpty();
    }

    @Override
    public String toString() {
        return id;
    }
}
