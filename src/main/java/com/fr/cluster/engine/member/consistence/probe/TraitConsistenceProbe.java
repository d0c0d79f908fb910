package com.fr.cluster.engine.member.consistence.probe;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.message.ConsistentMessage;

/**
 * Compares one trait of a node with the same trait of the reference node.
 */
public interface TraitConsistenceProbe {

    NodeTrait.Type interestType();

    ConsistentMessage analyze(ClusterNode reference, ClusterNode target);
}
