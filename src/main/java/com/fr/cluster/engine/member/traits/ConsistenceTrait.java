package com.fr.cluster.engine.member.traits;

import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.message.ConsistentMessage;

import java.util.Map;

/**
 * Wraps a map of consistency messages as a node trait of type CONSISTENCE. get returns the map
 * given to the constructor, and compareTo returns true for any other trait, so nodes never differ
 * on this trait.
 */
public class ConsistenceTrait implements NodeTrait<Map<String, ConsistentMessage>, Boolean> {

    private final Map<String, ConsistentMessage> consistenceMsgs;

    public ConsistenceTrait(Map<String, ConsistentMessage> consistenceMsgs) {
        this.consistenceMsgs = consistenceMsgs;
    }

    @Override
    public Type traitType() {
        return Type.CONSISTENCE;
    }

    @Override
    public Map<String, ConsistentMessage> get() {
        return consistenceMsgs;
    }

    @Override
    public Boolean compareTo(NodeTrait<Map<String, ConsistentMessage>, Boolean> o) {
        //始终视为一致
        return true;
    }
}
