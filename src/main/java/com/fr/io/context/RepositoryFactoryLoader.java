/*
 * Maps profile types to repository factories by each factory's identity; adding a factory whose
 * identity is already present replaces the earlier one. RepositoryManager looks them up through
 * the package-private get.
 */
package com.fr.io.context;

import com.fr.io.repository.ResourceRepositoryFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The repository factories known by their profile type.
 */
public class RepositoryFactoryLoader {

    private final Map<String, ResourceRepositoryFactory> factories = new ConcurrentHashMap<String, ResourceRepositoryFactory>();

    public void add(ResourceRepositoryFactory factory) {
        factories.put(factory.getIdentity(), factory);
    }

    ResourceRepositoryFactory get(String type) {
        return factories.get(type);
    }
}
