package com.fr.plugin.context;

import com.fr.plugin.injectable.PluginModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The extensions a plugin provides, by module and tag. The plugin host fills it.
 */
public class PluginRuntime {

    private final Map<String, Set<Object>> extensions = new HashMap<String, Set<Object>>();

    public synchronized void add(PluginModule module, String tag, Object extension) {
        extensions.computeIfAbsent(module + "/" + tag, k -> new LinkedHashSet<Object>()).add(extension);
    }

    /**
     * @return the extensions of the tag, empty when none
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> Set<T> get(PluginModule module, String tag) {
        Set<Object> set = extensions.get(module + "/" + tag);
        return set == null ? Collections.<T>emptySet() : new LinkedHashSet<T>((Set<T>) set);
    }
}
