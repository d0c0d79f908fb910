package com.fr.cluster.engine.member.traits;

import com.fr.cluster.core.NodeTrait;

import java.util.Map;

/**
 * Digests of the jars in lib of a node, keyed by file name.
 */
public class LibJarTrait implements NodeTrait<Map<String, String>, Boolean> {

    private static final long serialVersionUID = -2381190735069462376L;

    private final Map<String, String> jarDigests;

    public LibJarTrait(Map<String, String> jarDigests) {
        this.jarDigests = jarDigests;
    }

    @Override
    public Type traitType() {
        return Type.LIB_JAR;
    }

    @Override
    public Map<String, String> get() {
        return jarDigests;
    }

    /**
     * True when both nodes hold the same jars with the same digests.
     */
    @Override
    public Boolean compareTo(NodeTrait<Map<String, String>, Boolean> o) {
        return jarDigests.equals(o.get());
    }
}
