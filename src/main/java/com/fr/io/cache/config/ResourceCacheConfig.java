/*
 * Stores the cache mode as a configuration entry under the identifier mode, defaulting to NONE;
 * getInstance fetches the instance from ConfigContext on first use.
 */
package com.fr.io.cache.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * The cache mode of the resource files, shared by the nodes.
 */
public class ResourceCacheConfig extends DefaultConfiguration {

    private static ResourceCacheConfig instance = null;

    @Identifier("mode")
    private Conf<CacheMode> mode = Holders.simple(CacheMode.NONE);

    public static ResourceCacheConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ResourceCacheConfig.class);
        }
        return instance;
    }

    public CacheMode getMode() {
        return mode.get();
    }

    public void setMode(CacheMode mode) {
        this.mode.set(mode);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ResourceCacheConfig copy = (ResourceCacheConfig) super.clone();
        // Replaces the holder reference copied by super.clone with a clone of the holder.
        copy.mode = mode.clone();
        return copy;
    }
}
