package com.fr.cluster.engine.member.traits;

import com.fr.cluster.core.NodeTrait;

/**
 * When a node started, in milliseconds since the epoch.
 */
public class StartTimeTrait implements NodeTrait<Long, Integer> {

    private static final long serialVersionUID = 1797370981924452391L;

    private final long startTime;

    public StartTimeTrait(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public Type traitType() {
        return Type.START_TIME;
    }

    @Override
    public Long get() {
        return startTime;
    }

    /**
     * Negative when this node started before the other, positive when after, 0 when together.
     */
    @Override
    public Integer compareTo(NodeTrait<Long, Integer> o) {
        return Long.compare(startTime, o.get());
    }
}
