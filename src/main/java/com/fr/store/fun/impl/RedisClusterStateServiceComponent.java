/*
 * Supplies the Redis-cluster implementations of the state-service parts: lock, store, collections
 * client, detector, socket.io store factory and collections config. The component is chosen only
 * when the requested type is "redis_cluster" and the current workspace is local. Each getter
 * except getDetector builds a new object from the RedisConfig and RedisClusterConfig singletons,
 * while getDetector hands back a shared detector instance. init does nothing, and destroy releases
 * the collections client and the Redis template.
 */
package com.fr.store.fun.impl;

import com.fr.collections.FineCollections;
import com.fr.collections.api.FineCollectionClient;
import com.fr.collections.cluster.client.RedisClusterCollectionsClient;
import com.fr.collections.config.CollectionsConfig;
import com.fr.collections.config.redis.RedisClusterCollectionConfig;
import com.fr.collections.config.redis.RedisClusterNode;
import com.fr.redisson.RedisClusterRedissonMode;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.impl.AbstractStateServiceComponent;
import com.fr.store.Lock;
import com.fr.store.RedisClusterStore;
import com.fr.store.Store;
import com.fr.store.detector.Detector;
import com.fr.store.detector.impl.RedisClusterDetector;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.RedisClusterLock;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.store.impl.redis.RedisTemplate;
import org.redisson.Redisson;
import com.corundumstudio.socketio.store.StoreFactory;
import com.fr.web.socketio.RedissonStoreFactoryAvatar;
import com.fr.workspace.WorkContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 基于Redis集群的共享存储实现
 */
public class RedisClusterStateServiceComponent extends AbstractStateServiceComponent {

    private static final String TYPE = "redis_cluster";

    @Override
    public boolean accept(String type) {
        // Both conditions must hold: a remote workspace gets false even when the type matches.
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
        // Each call returns a new lock object. Callers that need one shared lock must keep the
        // instance they get.
        return new RedisClusterLock();
    }

    @Override
    public Store getStore() {
        // The table-name prefix and expiry interval come from the single-node RedisConfig, not
        // from RedisClusterConfig.
        return new RedisClusterStore(RedisConfig.getInstance().getTableNamePrefix(), RedisConfig.getInstance().getExpireStateRemoveInterval());
    }

    @Override
    public FineCollectionClient getCollectionsClient() {
        return new RedisClusterCollectionsClient();
    }

    @Override
    public Detector getDetector() {
        return RedisClusterDetector.getInstance();
    }

    @Override
    public StoreFactory getStoreFactory() {
        // Each call creates a new Redisson client from the cluster-mode settings and wraps it for
        // socket.io.
        return new RedissonStoreFactoryAvatar(Redisson.create(new RedisClusterRedissonMode().applyConfig()));
    }

    @Override
    public CollectionsConfig getCollectionsConfig() {
        Collection<HostAndPort> nodes = RedisClusterConfig.getInstance().getNodes();
        List<RedisClusterNode> clusterNodes = new ArrayList<RedisClusterNode>();
        // The password starts empty, and the loop keeps the last non-empty node password. A
        // non-empty cluster-level password then overrides it. For example, nodes with passwords
        // none, "p1" and "p2" give "p2", and a cluster password "top" turns that into "top".
        String password = "";
        for (HostAndPort node : nodes) {
            clusterNodes.add(new RedisClusterNode(node.getHost(), node.getPort()));
            if (StringUtils.isNotEmpty(node.getPassword())) {
                password = node.getPassword();
            }
        }
        if (StringUtils.isNotEmpty(RedisClusterConfig.getInstance().getPassword())) {
            password = RedisClusterConfig.getInstance().getPassword();
        }
        RedisClusterCollectionConfig config = new RedisClusterCollectionConfig();
        config.setNodes(clusterNodes);
        config.setPassword(password);
        config.setMaxConnection(RedisClusterConfig.getInstance().getMaxConnection());
        config.setRedisEnable(true);
        // The key prefix matches the prefix used by getStore, so collections and store keys share
        // one namespace prefix.
        config.setKeyPrefix(RedisConfig.getInstance().getTableNamePrefix());
        return config;
    }

    @Override
    public void destroy() {
        // The collections client is destroyed before the shared template is closed.
        FineCollections.getInstance().getClient().destroy();
        RedisTemplate.getInstance().close();
    }
}
