package com.fr.serialization;

/**
 * Turns a value into bytes for a shared store and back.
 */
public interface Serializer {

    byte[] serialize(Object value) throws Exception;

    Object deserialize(byte[] bytes) throws Exception;
}
