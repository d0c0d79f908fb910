/*
 * Compares a target node with a reference node through the registered trait probes, then stores
 * the combined result as the target's ConsistenceTrait through ClusterPersistence. A probe runs
 * only when both nodes carry the trait type it is interested in, and its message is keyed by that
 * type's name. Registration, unregistration and detection are all synchronized on the detector, so
 * the probe set and the result map are only used by one of these calls at a time.
 */
package com.fr.cluster.engine.member.consistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.message.ConsistentMessage;
import com.fr.cluster.engine.member.consistence.probe.TraitConsistenceProbe;
import com.fr.cluster.engine.member.persistence.ClusterPersistence;
import com.fr.cluster.engine.member.traits.ConsistenceTrait;
import com.fr.log.FineLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 计算一致性检测结果的具体实现
 */
public final class FineConsistenceDetector implements ClusterConsistenceDetector {
    /**
     * Receives the per-node ConsistenceTrait written after each detection.
     */
    private final ClusterPersistence persistence;
    //所注册的所有集群探针
    private final Set<TraitConsistenceProbe> probes = new HashSet<TraitConsistenceProbe>();
    //每个探针的分析结果
    private final Map<String, ConsistentMessage> consistenceMsgs = new HashMap<String, ConsistentMessage>();

    //指定持久化类
    public FineConsistenceDetector(ClusterPersistence clusterPersistence) {
        this.persistence = clusterPersistence;
    }

    @Override
    public synchronized void registerProbe(TraitConsistenceProbe probe) {
        probes.add(probe);
    }

    @Override
    public synchronized void unregisterProbe(TraitConsistenceProbe probe) {
        probes.remove(probe);
    }

    @Override
    public synchronized void detect(ClusterNode referenceNode, ClusterNode node) {
        if (node == null) {
            FineLoggerFactory.getLogger().info("Can not detect a null node!");
            return;
        }

        // With no usable reference node, no probes run, and the stored trait is reset to one built
        // from null rather than left from an earlier run.
        if (referenceNode == null || referenceNode.getID().equals(node.getID())) {
            // not found reference node or reference node is target self
            //清理之前的分析结果
            FineLoggerFactory.getLogger().error("Reference node is not exists or is its self, terminate the detection and clear previous consistence result.");
            persistence.updateNodeTrait(node.getID(), new ConsistenceTrait(null));
            return;
        }
        // Results from the previous detection are dropped, so the stored trait reflects only this
        // run.
        consistenceMsgs.clear();

        // With no probes registered, nothing is persisted and the previously stored result stays.
        if (probes.size() > 0) {
            for (TraitConsistenceProbe probe : probes) {
                String className = probe.getClass().getSimpleName();
                if (needDetect(referenceNode, node, probe.interestType())) {
                    long beginTime = System.currentTimeMillis();
                    FineLoggerFactory.getLogger().info("Consistence probe:{} start analysis...", className);
                    try {
                        // Results are keyed by trait type name, so two probes with the same
                        // interest type overwrite each other and whichever runs later wins. A
                        // probe that throws adds no entry.
                        consistenceMsgs.put(probe.interestType().name(), probe.analyze(referenceNode, node));
                    } catch (Exception ex) {
                        FineLoggerFactory.getLogger().error("Consistence probe:{} was terminated by exception:{}", className, ex.getMessage());
                    }
                    FineLoggerFactory.getLogger().info("Consistence probe:{} complete analysis in {}ms", className, System.currentTimeMillis() - beginTime);
                } else {
                    FineLoggerFactory.getLogger().info("Trait is not found at this pairs of nodes simultaneously for {} to detect, ", className);
                }
            }
            //更新当前节点信息
            persistence.updateNodeTrait(node.getID(), new ConsistenceTrait(consistenceMsgs));
        }
    }


    /**
     * Both nodes must carry a trait of the given type. For example, a probe whose type is present
     * only on the target is skipped and logged.
     */
    private boolean needDetect(ClusterNode reference, ClusterNode target, NodeTrait.Type traitType) {
        NodeTrait referenceTrait = reference.getTrait(traitType);
        NodeTrait targetTrait = target.getTrait(traitType);
        return referenceTrait != null && targetTrait != null;
    }
}
