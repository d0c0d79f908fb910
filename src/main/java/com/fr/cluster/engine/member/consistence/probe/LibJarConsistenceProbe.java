package com.fr.cluster.engine.member.consistence.probe;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.message.ConsistentMessage;

import java.util.Map;
import java.util.TreeSet;

/**
 * Compares the digests of the jars in lib of a node with those of the reference node.
 */
public class LibJarConsistenceProbe implements TraitConsistenceProbe {

    @Override
    public NodeTrait.Type interestType() {
        return NodeTrait.Type.LIB_JAR;
    }

    /**
     * Inconsistent when a jar is missing on either side or its digest differs; the detail names
     * those jars.
     */
    @Override
    public ConsistentMessage analyze(ClusterNode reference, ClusterNode target) {
        NodeTrait<Map<String, String>, Boolean> referenceJars = reference.getTrait(NodeTrait.Type.LIB_JAR);
        NodeTrait<Map<String, String>, Boolean> targetJars = target.getTrait(NodeTrait.Type.LIB_JAR);
        if (targetJars.compareTo(referenceJars)) {
            return new ConsistentMessage(true, "lib jars of " + target.getName() + " equal those of " + reference.getName());
        }
        TreeSet<String> differ = new TreeSet<String>();
        collectDiffer(referenceJars.get(), targetJars.get(), differ);
        collectDiffer(targetJars.get(), referenceJars.get(), differ);
        return new ConsistentMessage(false, "lib jars of " + target.getName() + " differ from those of "
                + reference.getName() + ": " + differ);
    }

    private static void collectDiffer(Map<String, String> from, Map<String, String> to, TreeSet<String> differ) {
        for (Map.Entry<String, String> entry : from.entrySet()) {
            if (!entry.getValue().equals(to.get(entry.getKey()))) {
                differ.add(entry.getKey());
            }
        }
    }
}
