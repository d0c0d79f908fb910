package com.fr.cluster.engine.member.consistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.member.consistence.probe.TraitConsistenceProbe;

/**
 * Compares a node with a reference node through the registered probes.
 */
public interface ClusterConsistenceDetector {

    void registerProbe(TraitConsistenceProbe probe);

    void unregisterProbe(TraitConsistenceProbe probe);

    void detect(ClusterNode referenceNode, ClusterNode node);
}
