package com.fr.cluster.core;

import java.io.Serializable;

/**
 * A feature of a node (its jars, addresses, ...) that travels with the node.
 *
 * @param <T> type of the value
 * @param <R> type of the result of a comparison with the same trait of another node
 */
public interface NodeTrait<T, R> extends Serializable {

    Type traitType();

    T get();

    R compareTo(NodeTrait<T, R> o);

    enum Type {
        CONSISTENCE, ADDRESS, LIB_JAR, MACHINE_UUID, START_TIME
    }
}
