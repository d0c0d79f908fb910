package com.fr.cluster.core;

import java.io.Serializable;

/**
 * The health of one module on one node.
 */
public interface FineHealthDetails extends Serializable {

    Level getLevel();

    Priority getPriority();

    String getDetail();

    /**
     * The node name; empty outside a cluster.
     */
    String getNode();

    Type moduleType();

    enum Type {
        StateServiceModule, UNDEFINED
    }

    enum Level {
        HEALTH, DEATH
    }

    enum Priority {
        ATTENTION, DANGER, FATAL
    }
}
