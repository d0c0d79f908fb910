package com.fr.cluster.core.message;

import java.io.Serializable;

/**
 * Result of one consistence probe: whether a node agrees with the reference node, and why not.
 */
public class ConsistentMessage implements Serializable {

    private static final long serialVersionUID = 6203713462521409812L;

    private final boolean consistent;
    private final String detail;

    public ConsistentMessage(boolean consistent, String detail) {
        this.consistent = consistent;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return (consistent ? "consistent" : "inconsistent") + ": " + detail;
    }
}
