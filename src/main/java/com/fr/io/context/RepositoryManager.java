package com.fr.io.context;

import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.listener.RepositoryEventListener;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.ResourceRepositoryFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Installs repositories by name and decides the current one: the repository switched to, unless
 * masked. Masks stack: the last mask is the current repository until it is undone.
 */
public class RepositoryManager {

    private final RepositoryFactoryLoader loader;
    private final List<RepositoryEventListener> listeners = new CopyOnWriteArrayList<RepositoryEventListener>();
    private final Map<String, ResourceRepository> installed = new ConcurrentHashMap<String, ResourceRepository>();
    private final List<ResourceRepository> masks = new ArrayList<ResourceRepository>();
    private ResourceRepository base;

    RepositoryManager(RepositoryFactoryLoader loader) {
        this.loader = loader;
    }

    /**
     * Makes the repository of the profile with its factory and keeps it under the profile name,
     * replacing any repository of that name.
     */
    public void install(RepositoryProfile profile) throws RepositoryException {
        ResourceRepositoryFactory factory = loader.get(profile.getType());
        if (factory == null) {
            throw new RepositoryException("No repository factory of type " + profile.getType());
        }
        installed.put(profile.getName(), factory.produce(profile));
    }

    public synchronized void mask(String name) throws RepositoryException {
        masks.add(find(name));
    }

    /**
     * Undoes the mask of the repository of that name.
     */
    public synchronized void unmask(String name) throws RepositoryException {
        for (int i = masks.size() - 1; i >= 0; i--) {
            if (masks.get(i).getRepoName().equals(name)) {
                masks.remove(i);
                return;
            }
        }
        throw new RepositoryException("Repository " + name + " is not masking.");
    }

    /**
     * Makes the installed repository of that name the current one. The listeners are told
     * before and after.
     */
    public void switchTo(String name) throws RepositoryException {
        ResourceRepository target = find(name);
        for (RepositoryEventListener listener : listeners) {
            listener.beforeSwitched();
        }
        synchronized (this) {
            base = target;
        }
        for (RepositoryEventListener listener : listeners) {
            listener.afterSwitched();
        }
    }

    private ResourceRepository find(String name) throws RepositoryException {
        ResourceRepository repository = installed.get(name);
        if (repository == null) {
            throw new RepositoryException("Repository " + name + " is not installed.");
        }
        return repository;
    }

    synchronized ResourceRepository getCurrent() {
        return masks.isEmpty() ? base : masks.get(masks.size() - 1);
    }

    synchronized ResourceRepository getBase() {
        return base;
    }

    synchronized void setBase(String name) throws RepositoryException {
        base = find(name);
    }

    List<RepositoryEventListener> getListeners() {
        return listeners;
    }
}
