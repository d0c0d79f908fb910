package com.fr.cluster.engine.member.traits;

import com.fr.cluster.core.NodeTrait;

/**
 * The UUID of the machine of a node.
 */
public class MachineUUIDTrait implements NodeTrait<String, Boolean> {

    private static final long serialVersionUID = -6011587620409214557L;

    private final String uuid;

    public MachineUUIDTrait(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public Type traitType() {
        return Type.MACHINE_UUID;
    }

    @Override
    public String get() {
        return uuid;
    }

    /**
     * True when both nodes run on the same machine.
     */
    @Override
    public Boolean compareTo(NodeTrait<String, Boolean> o) {
        return uuid.equals(o.get());
    }
}
