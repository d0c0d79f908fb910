package com.fr.web.socketio;

import com.corundumstudio.socketio.store.RedissonStoreFactory;
import org.redisson.api.RedissonClient;

/**
 * Socket.IO store factory that keeps the client stores and their messages in Redis, so all nodes
 * share them. Its shutdown shuts the Redisson client down.
 */
public class RedissonStoreFactoryAvatar extends RedissonStoreFactory {

    public RedissonStoreFactoryAvatar(RedissonClient redisson) {
        super(redisson);
    }
}
