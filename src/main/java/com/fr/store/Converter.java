package com.fr.store;

/**
 * Turns a value into the form a store keeps. Unlike a Serializer it yields an object, not bytes.
 */
public interface Converter {

    Object convert(Object value) throws Exception;
}
