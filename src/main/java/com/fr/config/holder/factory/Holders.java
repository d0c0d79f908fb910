package com.fr.config.holder.factory;

import com.fr.config.holder.Conf;
import com.fr.config.holder.impl.ColConf;
import com.fr.config.holder.impl.ObjectMapConf;

import java.util.Collection;
import java.util.Map;

/**
 * Makes the holders of configuration fields. The store takes the classes of the values from the
 * values themselves; the class arguments name them for the reader.
 */
public class Holders {

    public static <T> Conf<T> simple(T value) {
        return new Conf<T>(value);
    }

    public static <K, V> ObjectMapConf<Map<K, V>> objMap(Map<K, V> value, Class<K> keyType, Class<V> valueType) {
        return new ObjectMapConf<Map<K, V>>(value);
    }

    public static <T> ColConf<Collection<T>> collection(Collection<T> value, Class<T> type) {
        return new ColConf<Collection<T>>(value);
    }
}
