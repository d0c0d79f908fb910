/*
 * Describes one cluster node, split into persisted and runtime parts. The ID, UUID, name, IP and
 * HTTP port are Conf holders tagged with identifiers, while state, traits and module health are
 * plain fields kept only in memory. Trait and health reads prefer what NodeBeatHelper reports for
 * this node and fall back to the local maps; adding a trait, or health for any module other than
 * the state service, pushes the node to the status service through NodeBeatHelper. Equality,
 * hashing and cloning cover only the five persisted fields.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.member.beat.NodeBeatHelper;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.utils.UniqueKey;
import com.fr.general.GeneralUtils;
import com.fr.stable.ArrayUtils;
import com.fr.stable.AssistUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FineClusterNode extends UniqueKey implements ClusterNode, Serializable {

    @Identifier("id")
    private Conf<String> id = Holders.simple("");
    @Identifier("uuid")
    private Conf<String> uuid = Holders.simple("");
    @Identifier("name")
    private Conf<String> name = Holders.simple("");
    @Identifier("ip")
    private Conf<String> ip = Holders.simple("");
    @Identifier("httpPort")
    private Conf<Integer> httpPort = Holders.simple(58321);
    // state 不做持久化
    private String state = ClusterNodeState.NotStarted.name();
    /**
     * Keyed by trait type, so adding a second trait of the same type replaces the first.
     */
    private final Map<NodeTrait.Type, NodeTrait> traits = new HashMap<NodeTrait.Type, NodeTrait>();
    /**
     * Keyed by module type, one health entry per module.
     */
    private Map<FineHealthDetails.Type, FineHealthDetails> moduleHealth = new HashMap<FineHealthDetails.Type, FineHealthDetails>();

    public static FineClusterNode build(String id, String name, int port,
                                        ClusterNodeState state, NodeTrait... traits) {
        return new FineClusterNode(id, name, port, state, traits);
    }

    /**
     * state must be non-null because setState calls name() on it; an empty traits array leaves the
     * trait map empty, and the UUID is always freshly generated here.
     */
    private FineClusterNode(String id, String name, int port,
                            ClusterNodeState state, NodeTrait... traits) {
        setID(id);
        setName(name);
        setState(state);
        setHttpPort(port);
        setUuid(GeneralUtils.getUUID());
        if (ArrayUtils.isNotEmpty(traits)) {
            for (NodeTrait trait : traits) {
                this.traits.put(trait.traitType(), trait);
            }
        }
    }

    public void setID(String id) {
        this.id.set(id);
    }

    /**
     * Kept as the enum constant's name and turned back into the enum by getState with valueOf.
     */
    public void setState(ClusterNodeState state) {
        this.state = state.name();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public void setIP(String ip) {
        this.ip.set(ip);
    }

    public void setHttpPort(int port) {
        this.httpPort.set(port);
    }

    public String getUuid() {
        return uuid.get();
    }

    public void setUuid(String uuid) {
        this.uuid.set(uuid);
    }

    @Override
    public String getID() {
        return id.get();
    }

    @Override
    public String getName() {
        return name.get();
    }

    @Override
    public String getIP() {
        return ip.get();
    }

    @Override
    public int getHttpPort() {
        return httpPort.get();
    }

    @Override
    public ClusterNodeState getState() {
        return ClusterNodeState.valueOf(state);
    }

    public void addTrait(NodeTrait trait) {
        traits.put(trait.traitType(), trait);
        keepToStatusService();
    }

    @Override
    public NodeTrait[] getTraits() {
        // The NodeBeatHelper view wins whenever it holds at least one trait; only an empty result
        // falls back to the local map.
        NodeTrait[] result = NodeBeatHelper.getInstance().getNodeTraits(this);
        if (ArrayUtils.isEmpty(result)) {
            result = traits.values().toArray(new NodeTrait[0]);
        }
        return result;
    }

    /**
     * Returns only traits added on this object, without consulting NodeBeatHelper.
     */
    public NodeTrait[] getLocalTraits() {
        return traits.values().toArray(new NodeTrait[0]);
    }

    @Override
    public <T, R> NodeTrait<T, R> getTrait(NodeTrait.Type type) {
        // Searches the local traits first when NodeBeatHelper reports none, then the helper's
        // result; returns null when neither holds a trait of the given type.
        NodeTrait[] result = NodeBeatHelper.getInstance().getNodeTraits(this);
        if (ArrayUtils.isEmpty(result)) {
            for (NodeTrait trait : traits.values()) {
                if (trait.traitType() == type) {
                    return trait;
                }
            }
        }
        for (NodeTrait trait : result) {
            if (trait.traitType() == type) {
                return trait;
            }
        }
        return null;
    }

    public void addModuleHeal(FineHealthDetails fineHealthDetails) {
        // Replaces any earlier entry for the same module; state service module health is kept
        // locally and not pushed to the status service.
        moduleHealth.put(fineHealthDetails.moduleType(), fineHealthDetails);
        if (fineHealthDetails.moduleType() == FineHealthDetails.Type.StateServiceModule) {
            return;
        }
        keepToStatusService();
    }

    @Override
    public FineHealthDetails[] getAllHealth() {
        // When the local state service module reports DEATH, the local array is returned as is and
        // NodeBeatHelper is not asked; otherwise the helper's view is returned even if it is
        // empty.
        FineHealthDetails[] localHealth = getLocalHealth();
        for (FineHealthDetails health : localHealth) {
            if (health.moduleType() == FineHealthDetails.Type.StateServiceModule &&
                    health.getLevel() == FineHealthDetails.Level.DEATH) {
                return localHealth;
            }
        }
        return NodeBeatHelper.getInstance().getNodeHealth(this);
    }

    public FineHealthDetails[] getLocalHealth() {
        return moduleHealth.values().toArray(new FineHealthDetails[0]);
    }

    @Override
    public FineHealthDetails getHealth(FineHealthDetails.Type type) {
        // Prefers the helper's health list; local entries are searched only when that list is
        // empty, and null comes back when no entry has the given type.
        FineHealthDetails[] result = NodeBeatHelper.getInstance().getNodeHealth(this);
        if (ArrayUtils.isEmpty(result)) {
            for (FineHealthDetails health : moduleHealth.values()) {
                if (health.moduleType() == type) {
                    return health;
                }
            }
        }
        for (FineHealthDetails health : result) {
            if (health.moduleType() == type) {
                return health;
            }
        }
        return null;
    }

    public void keepToStatusService() {
        NodeBeatHelper.getInstance().keepNodeToStatusService(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the five persisted values, so nodes differing only in state, traits or
        // health are equal, which matches the values hashCode uses.
        if (obj instanceof FineClusterNode) {
            return AssistUtils.equals(id.get(), ((FineClusterNode) obj).id.get())
                    && AssistUtils.equals(name.get(), ((FineClusterNode) obj).name.get())
                    && AssistUtils.equals(ip.get(), ((FineClusterNode) obj).ip.get())
                    && AssistUtils.equals(uuid.get(), ((FineClusterNode) obj).uuid.get())
                    && AssistUtils.equals(httpPort.get(), ((FineClusterNode) obj).httpPort.get());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(id.get(), name.get(), ip.get(), uuid.get(), httpPort.get());
    }

    @Override
    public FineClusterNode clone() throws CloneNotSupportedException {
        // Builds the copy through the no-argument constructor and gives it its own cloned holders
        // for the five persisted fields; the copy's state, traits and health start from their
        // field defaults.
        FineClusterNode node = new FineClusterNode();
        node.id = id.clone();
        node.uuid = uuid.clone();
        node.name = name.clone();
        node.ip = ip.clone();
        node.httpPort = httpPort.clone();
        return node;
    }

    /**
     * Leaves every field at its declared default, for example HTTP port 58321 and state
     * NotStarted.
     */
    public FineClusterNode() {
    }
}
