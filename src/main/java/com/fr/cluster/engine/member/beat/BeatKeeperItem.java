package com.fr.cluster.engine.member.beat;

import java.io.Serializable;

/**
 * The beat entry of one node in the state service: when it last beat and how long a beat lasts.
 */
public class BeatKeeperItem implements Serializable {

    private static final long serialVersionUID = 4532176690021375210L;

    private final String nodeId;
    private final long timeout;
    private long lastBeat;

    public BeatKeeperItem(String nodeId, long timeout) {
        this.nodeId = nodeId;
        this.timeout = timeout;
        this.lastBeat = System.currentTimeMillis();
    }

    public void beat() {
        lastBeat = System.currentTimeMillis();
    }

    /**
     * True when more than the timeout has passed since the last beat.
     */
    public boolean isOverdue() {
        return System.currentTimeMillis() - lastBeat > timeout;
    }

    @Override
    public String toString() {
        return "BeatKeeperItem{node=" + nodeId + ", lastBeat=" + lastBeat + ", timeout=" + timeout + "}";
    }
}
