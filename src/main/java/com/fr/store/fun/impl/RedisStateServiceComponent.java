/*
 * Supplies the single-node Redis implementations of the state-service parts: lock, store,
 * collections client, detector, socket.io store factory and collections config. The component is
 * chosen only for type "redis" in a local workspace. All settings are read from the RedisConfig
 * singleton, and each getter except getDetector returns a new object. init does nothing, and
 * destroy releases the collections client and then closes the Redis template.
 */
package com.fr.store.fun.impl;

import com.fr.collections.FineCollections;
import com.fr.collections.api.FineCollectionClient;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.config.CollectionsConfig;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.redisson.RedisRedissonMode;
import com.fr.stable.fun.impl.AbstractStateServiceComponent;
import com.fr.store.Lock;
import com.fr.store.RedisStore;
import com.fr.store.Store;
import com.fr.store.detector.Detector;
import com.fr.store.detector.impl.RedisDetector;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.store.impl.redis.RedisLock;
import com.fr.store.impl.redis.RedisTemplate;
import org.redisson.Redisson;
import com.corundumstudio.socketio.store.StoreFactory;
import com.fr.web.socketio.RedissonStoreFactoryAvatar;
import com.fr.workspace.WorkContext;

public class RedisStateServiceComponent extends AbstractStateServiceComponent {

    public static final String TYPE = "redis";

    @Override
    public boolean accept(String type) {
        // A matching type still gives false when the current workspace is not local.
        return TYPE.equals(type) && WorkContext.getCurrent().isLocal();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void init() {

    }

    @Override
    public Lock getLock() {
        return new RedisLock();
    }

    @Override
    public Store getStore() {
        // The store takes the table-name prefix and the interval for removing expired state from
        // RedisConfig.
        return new RedisStore(RedisConfig.getInstance().getTableNamePrefix(), RedisConfig.getInstance().getExpireStateRemoveInterval());
    }

    @Override
    public FineCollectionClient getCollectionsClient() {
        return new RedisCollectionsClient();
    }

    @Override
    public Detector getDetector() {
        return RedisDetector.getInstance();
    }

    @Override
    public StoreFactory getStoreFactory() {
        // Each call builds a new Redisson client from the single-node mode settings.
        return new RedissonStoreFactoryAvatar(Redisson.create(new RedisRedissonMode().applyConfig()));
    }

    @Override
    public CollectionsConfig getCollectionsConfig() {
        // The fields are copied one by one from RedisConfig on every call, so later config changes
        // show up in the next config built.
        RedisCollectionConfig config = new RedisCollectionConfig();
        config.setHost(RedisConfig.getInstance().getHost());
        config.setPort(RedisConfig.getInstance().getPort());
        config.setPassword(RedisConfig.getInstance().getPassword());
        config.setMaxConnection(RedisConfig.getInstance().getMaxConnection());
        config.setRedisEnable(true);
        // The database index is set only here, because the cluster config has no counterpart for
        // it.
        config.setDatabase(RedisConfig.getInstance().getDatabase());
        config.setKeyPrefix(RedisConfig.getInstance().getTableNamePrefix());
        return config;
    }

    @Override
    public void destroy() {
        // The order matches the cluster component: the collections client first, then the
        // template.
        FineCollections.getInstance().getClient().destroy();
        RedisTemplate.getInstance().close();
    }
}
