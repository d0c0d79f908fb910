package com.fr.config;

import com.fr.config.holder.ConfigStore;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the managed instance of each configuration class.
 */
public class ConfigContext {

    private static final Map<Class<?>, Configuration> INSTANCES = new ConcurrentHashMap<Class<?>, Configuration>();

    /**
     * One instance per class, made with its no-arg constructor on the first call and loaded from
     * the store. Its holders read the store again when another node changed it.
     */
    public static <T extends Configuration> T getConfigInstance(Class<T> type) {
        return type.cast(INSTANCES.computeIfAbsent(type, ConfigContext::create));
    }

    private static Configuration create(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Configuration configuration = (Configuration) constructor.newInstance();
            ConfigStore.load(configuration);
            return configuration;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create configuration " + type.getName(), e);
        }
    }
}
