/*
 * Holds the single factory loader, manager and config of the module as static state.
 * getCurrentRepo, getBaseRepo and getManager first call ensureDefault, which, while no base
 * repository is set, installs the node's work directory as LOCAL repository default and makes it
 * the base. The LOCAL and SHARED factories are registered in the static block, before any of these
 * calls can run.
 */
package com.fr.io.context;

import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.listener.RepositoryEventListener;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.repository.LocalRepositoryFactory;
import com.fr.io.repository.ResourceRepository;
import com.fr.workspace.WorkContext;

/**
 * Entry to the resource repositories. At first use the current repository is the node's work
 * directory, installed as the LOCAL repository "default".
 */
public class ResourceModuleContext {

    private static final String DEFAULT_REPO = "default";

    private static final RepositoryFactoryLoader FACTORY_LOADER = new RepositoryFactoryLoader();
    private static final RepositoryManager MANAGER = new RepositoryManager(FACTORY_LOADER);
    private static final ResourceModuleConfig CONFIG = new ResourceModuleConfig();

    static {
        FACTORY_LOADER.add(LocalRepositoryFactory.LOCAL);
        FACTORY_LOADER.add(LocalRepositoryFactory.SHARED);
    }

    public static ResourceRepository getCurrentRepo() {
        ensureDefault();
        return MANAGER.getCurrent();
    }

    /**
     * The repository switched to, ignoring masks such as the cache; ResourceModuleConfig uses it
     * to tell whether storage is shared.
     */
    static ResourceRepository getBaseRepo() {
        ensureDefault();
        return MANAGER.getBase();
    }

    private static void ensureDefault() {
        // Locking on MANAGER, the same monitor its synchronized methods use, keeps two first calls
        // from both installing the default; getBase and setBase re-enter this lock.
        synchronized (MANAGER) {
            if (MANAGER.getBase() == null) {
                try {
                    MANAGER.install(ProfileFactory.create("LOCAL", DEFAULT_REPO, WorkContext.getCurrent().getPath()));
                    MANAGER.setBase(DEFAULT_REPO);
                } catch (RepositoryException e) {
                    // LOCAL is registered above
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static ResourceModuleConfig getConfig() {
        return CONFIG;
    }

    public static RepositoryFactoryLoader getFactoryLoader() {
        return FACTORY_LOADER;
    }

    public static RepositoryManager getManager() {
        ensureDefault();
        return MANAGER;
    }

    /**
     * The installer is the manager itself, so it also gets the default repository in place first.
     */
    public static RepositoryManager getInstaller() {
        return getManager();
    }

    /**
     * Does not call ensureDefault; listeners are told only around switchTo, never around a mask.
     */
    public static void addListener(RepositoryEventListener listener) {
        MANAGER.getListeners().add(listener);
    }

    public static void removeListener(RepositoryEventListener listener) {
        MANAGER.getListeners().remove(listener);
    }
}
