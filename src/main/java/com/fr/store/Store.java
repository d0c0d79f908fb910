/*
 * Defines a key-value store addressed by table and key, with save overloads taking an optional
 * Serializer or Converter and a long time argument. It also defines alias lookups and deletion,
 * whole-table reads and clears, and restart and refresh of the store.
 */
package com.fr.store;

import com.fr.serialization.Serializer;
import com.fr.stable.fun.mark.Immutable;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Store extends Immutable {
    /**
     * Marker name and level constants that come with the Immutable mark this interface extends.
     */
    String MARK_STRING = "Store";
    int CURRENT_LEVEL = 1;

    void save(String table, String key, Object value) throws Exception;

    void save(String table, String key, Object value, Serializer serializer) throws Exception;

    void save(String table, String key, Object value, long time) throws Exception;

    void save(String table, String key, Object value, Serializer serializer, long time) throws Exception;

    void delete(String table, String key);

    void deleteAlias(String table, String key);

    void save(String table, String key, Object object, Converter converter) throws Exception;

    void save(String table, String key, Object object, Converter converter, long time) throws Exception;

    List<Object> getAlias(String table, String key) throws Exception;

    Object get(String table, String key) throws Exception;

    Object get(String table, String key, Serializer serializer) throws Exception;

    Set<String> groupOfSameAlias(String group, String key) throws Exception;

    Set<String> aliasesOfKey(String table, String key) throws Exception;

    void clear(String table);

    Map<String, Object> getAllTableEntries(String table);

    void restart();

    void refresh();
}
