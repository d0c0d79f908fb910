/*
 * Holds one node of a module tree: its activator, its ordered sub-modules, its string attributes
 * and the values published under mutable keys. start prepares the node once, then hands the
 * activator and a read-only view of the sub-modules to the strategy. stop hands them over with a
 * listener that, once the activator has stopped, drops the activator's event listeners and this
 * node's published values and clears the prepared flag. Published values stay on the module that
 * added them; a lookup climbs to the root and gathers them from the whole tree.
 */
package com.fr.module;

import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.event.Null;
import com.fr.module.engine.strategy.InvokeSubStrategy;
import com.fr.module.engine.strategy.SequentialInvokeSubStrategy;
import com.fr.module.extension.Prepare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of the module tree: an activator, its sub-modules and the strategy that starts and
 * stops them.
 */
public class Module {

    private final String name;
    private final Activator activator;
    private final InvokeSubStrategy strategy;
    private final Map<ModuleAttribute, String> attributes = new EnumMap<ModuleAttribute, String>(ModuleAttribute.class);
    private final List<Module> subModules = new ArrayList<Module>();
    /**
     * Values published through this module's activator, per key; keys compare by identity, so each
     * MutableKey instance has its own entry.
     */
    private final Map<MutableKey<?>, Set<Object>> mutables = new HashMap<MutableKey<?>, Set<Object>>();
    private Module parent;
    /**
     * Set by prepare and cleared when the stop listener runs, so preparation runs once per start
     * and again after a stop.
     */
    private boolean prepared = false;

    public Module(String name, Activator activator) {
        this(name, activator, new SequentialInvokeSubStrategy());
    }

    public Module(String name, Activator activator, InvokeSubStrategy strategy) {
        this.name = name;
        this.activator = activator;
        this.strategy = strategy;
        // Ties the activator back to this module, so addMutable and findMutable on the activator
        // reach this node's store.
        activator.setModule(this);
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the attribute is not set.
     */
    public String getAttribute(ModuleAttribute attribute) {
        return attributes.get(attribute);
    }

    public Module setAttribute(ModuleAttribute attribute, String value) {
        attributes.put(attribute, value);
        return this;
    }

    /**
     * Sub-modules start in the order they are added.
     */
    public Module addSub(Module module) {
        // The parent link is what findMutable follows up to the root.
        module.parent = this;
        subModules.add(module);
        return this;
    }

    /**
     * Prepares this module and the sub-modules that start with it, then starts them.
     */
    public void start() {
        prepare();
        // Preparation is done before the strategy starts anything, so each Prepare activator of
        // the auto-invoked part of the tree runs before any of their start methods.
        strategy.start(activator, Collections.unmodifiableList(subModules));
    }

    public void stop() {
        strategy.stop(activator, Collections.unmodifiableList(subModules), new Listener<Null>() {
            @Override
            public void on(Event event, Null param) {
                // Runs only after the activator has stopped, so listeners and published values
                // stay available to its stop method.
                activator.stopListenEvents();
                clearMutables();
            }
        });
    }

    private void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        if (activator instanceof Prepare) {
            ((Prepare) activator).prepare();
        }
        for (Module module : subModules) {
            // equalsIgnoreCase(null) is false, so a sub-module without the attribute is not
            // prepared here; a value of "TRUE" counts as set.
            if ("true".equalsIgnoreCase(module.getAttribute(ModuleAttribute.AutoInvokeByParent))) {
                module.prepare();
            }
        }
    }

    private synchronized void clearMutables() {
        mutables.clear();
        // Resetting the flag lets a later start run prepare again.
        prepared = false;
    }

    synchronized <T> void addMutable(MutableKey<T> key, T[] values) {
        Set<Object> set = mutables.get(key);
        if (set == null) {
            set = new LinkedHashSet<Object>();
            mutables.put(key, set);
        }
        // The LinkedHashSet keeps first-added order and drops duplicates, so adding the same value
        // twice keeps one copy.
        Collections.addAll(set, values);
    }

    <T> Set<T> findMutable(MutableKey<T> key) {
        // Lookups always start at the root, so any module sees the values of every module in the
        // tree, not just its own subtree.
        Module root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        Set<T> result = new LinkedHashSet<T>();
        root.collectMutable(key, result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> void collectMutable(MutableKey<T> key, Set<T> result) {
        Set<Object> set = mutables.get(key);
        if (set != null) {
            // The cast holds because addMutable only stores values of the key's type T.
            result.addAll((Set<T>) set);
        }
        // Depth-first, parent before children in added order, so the result lists the root's
        // values first.
        for (Module module : subModules) {
            module.collectMutable(key, result);
        }
    }
}
