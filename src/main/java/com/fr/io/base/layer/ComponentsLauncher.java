package com.fr.io.base.layer;

import com.fr.io.arch.ArchLayer;
import com.fr.io.cache.CacheLayer;
import com.fr.io.sync.SyncLayer;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts and stops the components. Components start in the order ARCH, CACHE, FSYNC and stop in
 * the reverse order, whatever order they are handed in; a running component is not started again.
 */
public class ComponentsLauncher {

    private static final Map<Component, ComponentLayer<?>> LAYERS = new EnumMap<Component, ComponentLayer<?>>(Component.class);
    private static final Set<Component> RUNNING = EnumSet.noneOf(Component.class);

    static {
        ArchLayer archLayer = new ArchLayer();
        LAYERS.put(Component.ARCH, archLayer);
        LAYERS.put(Component.CACHE, new CacheLayer(archLayer));
        LAYERS.put(Component.FSYNC, new SyncLayer(archLayer));
    }

    public static void startByMod(int mod) {
        startComponents(fromMod(mod));
    }

    public static void stopByMod(int mod) {
        stopComponents(fromMod(mod));
    }

    private static Component[] fromMod(int mod) {
        List<Component> result = new ArrayList<Component>();
        for (Component component : Component.values()) {
            if ((mod & component.power()) != 0) {
                result.add(component);
            }
        }
        return result.toArray(new Component[0]);
    }

    /**
     * @return a copy of the running components
     */
    public static synchronized Set<Component> collectComponents() {
        Set<Component> result = EnumSet.noneOf(Component.class);
        result.addAll(RUNNING);
        return result;
    }

    public static ComponentLayer<?> getLayer(Component component) {
        return LAYERS.get(component);
    }

    /**
     * Constructs and activates each component that does not run. A component that fails to
     * construct stops the start with an IllegalStateException.
     */
    public static synchronized void startComponents(Component... components) {
        for (Component component : sorted(components, false)) {
            if (RUNNING.contains(component)) {
                continue;
            }
            ComponentLayer<?> layer = LAYERS.get(component);
            try {
                layer.construct();
            } catch (Exception e) {
                // logged here too: a build in the background has no caller to report to
                FineLoggerFactory.getLogger().error("Cannot construct component " + component + ": " + e.getMessage(), e);
                throw new IllegalStateException("Cannot construct component " + component, e);
            }
            layer.activate();
            RUNNING.add(component);
            FineLoggerFactory.getLogger().info("Component {} started.", component);
        }
    }

    public static synchronized void stopComponents(Component... components) {
        for (Component component : sorted(components, true)) {
            if (!RUNNING.remove(component)) {
                continue;
            }
            ComponentLayer<?> layer = LAYERS.get(component);
            layer.passive();
            try {
                layer.destruct();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
            FineLoggerFactory.getLogger().info("Component {} stopped.", component);
        }
    }

    /**
     * Activates the running components again, e.g. ARCH after the repository under it changed.
     */
    public static synchronized void activateComponents(Component... components) {
        for (Component component : sorted(components, false)) {
            if (RUNNING.contains(component)) {
                LAYERS.get(component).activate();
            }
        }
    }

    /**
     * Stops every running component.
     */
    public static synchronized void terminate() {
        stopComponents(RUNNING.toArray(new Component[0]));
    }

    private static List<Component> sorted(Component[] components, boolean reverse) {
        List<Component> result = new ArrayList<Component>(Arrays.asList(components));
        Collections.sort(result);
        if (reverse) {
            Collections.reverse(result);
        }
        return result;
    }
}
