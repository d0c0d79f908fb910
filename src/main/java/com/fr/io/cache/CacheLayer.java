/*
 * Masks the current repository with a MemoryCacheRepository while the CACHE component runs.
 * construct installs a CACHE profile named after the current repository, which the factory
 * registered in the static block turns into a cache around that repository. activate pushes the
 * mask, passive removes it by name, and destruct drops the context. Failures to mask or unmask are
 * logged, not thrown, so the launcher goes on.
 */
package com.fr.io.cache;

import com.fr.io.arch.ArchLayer;
import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.layer.RelyComponentLayer;
import com.fr.io.cache.config.ResourceCacheConfig;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.ResourceRepositoryFactory;
import com.fr.log.FineLoggerFactory;

/**
 * Cache layer: masks the current repository with one that keeps file contents in memory.
 */
public class CacheLayer extends RelyComponentLayer<ArchLayer, CacheContext> {

    /**
     * The cache repository name is this prefix plus the name of the repository it caches.
     */
    private static final String CACHE_PREFIX = "CACHE_";
    private static final String CACHE_TYPE = "CACHE";

    static {
        // Wraps the repository that is current when the profile is installed.
        ResourceModuleContext.getFactoryLoader().add(new ResourceRepositoryFactory() {
            @Override
            public String getIdentity() {
                return CACHE_TYPE;
            }

            @Override
            public ResourceRepository produce(RepositoryProfile profile) {
                // Wraps whatever repository is current at install time, so if another mask is on
                // top then, that mask is cached rather than the base.
                return new MemoryCacheRepository(profile.getName(), ResourceModuleContext.getCurrentRepo());
            }
        });
    }

    private CacheContext cacheContext;
    private String cacheRepoName;

    public CacheLayer(ArchLayer archLayer) {
        super(archLayer);
    }

    @Override
    public CacheContext entrance() {
        return cacheContext;
    }

    @Override
    public void construct() throws Exception {
        ResourceRepository user = ResourceModuleContext.getCurrentRepo();
        // E.g. a current repository named default gives CACHE_default; installing replaces any
        // earlier repository of that name.
        cacheRepoName = CACHE_PREFIX + user.getRepoName();
        ResourceModuleContext.getInstaller().install(ProfileFactory.create(CACHE_TYPE, cacheRepoName, user.getWorkRoot()));
        cacheContext = new CacheContext(ResourceCacheConfig.getInstance().getMode());
    }

    @Override
    public void activate() {
        try {
            // Pushed on top of any existing masks, so from here getCurrentRepo returns the cache
            // until it is unmasked.
            ResourceModuleContext.getManager().mask(cacheRepoName);
            FineLoggerFactory.getLogger().info("Resource cache in mode {} is on.", cacheContext.getMode());
        } catch (RepositoryException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    @Override
    public void passive() {
        try {
            passive(cacheRepoName);
            // Cleared only after the unmask succeeds; if unmask throws, the name stays set and the
            // error is only logged.
            cacheRepoName = null;
        } catch (RepositoryException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    @Override
    public void destruct() {
        cacheContext = null;
    }
}
