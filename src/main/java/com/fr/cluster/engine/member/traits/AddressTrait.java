package com.fr.cluster.engine.member.traits;

import com.fr.cluster.core.NodeTrait;

import java.util.HashSet;
import java.util.List;

/**
 * The IP addresses of the machine of a node.
 */
public class AddressTrait implements NodeTrait<List<String>, Boolean> {

    private static final long serialVersionUID = 3940937385447163095L;

    private final List<String> addresses;

    public AddressTrait(List<String> addresses) {
        this.addresses = addresses;
    }

    @Override
    public Type traitType() {
        return Type.ADDRESS;
    }

    @Override
    public List<String> get() {
        return addresses;
    }

    /**
     * True when both nodes have the same addresses, whatever their order.
     */
    @Override
    public Boolean compareTo(NodeTrait<List<String>, Boolean> o) {
        return new HashSet<String>(addresses).equals(new HashSet<String>(o.get()));
    }
}
