/*
 * Reduces every overload of Store to two abstract operations, save with a serializer and an expiry
 * time and get with a serializer, so a subclass only supplies those plus delete and table listing.
 * The alias helpers are built from these same primitives against the alias table. For those
 * helpers, an alias is just a value in that table, and a lookup by alias scans the whole table.
 */
package com.fr.store;

import com.fr.serialization.Serializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps every save and get of Store onto one save and one get. Times are in milliseconds; 0 keeps
 * the entry until it is deleted.
 * <p>
 * Aliases follow the convention of StateHubService: the alias of a key of table T is saved as the
 * value of that key in table T + StateHubService.ALIAS_TABLE_SUFFIX.
 */
public abstract class AbstractStore implements Store {

    @Override
    public void save(String table, String key, Object value) throws Exception {
        save(table, key, value, (Serializer) null, 0L);
    }

    @Override
    public void save(String table, String key, Object value, Serializer serializer) throws Exception {
        save(table, key, value, serializer, 0L);
    }

    @Override
    public void save(String table, String key, Object value, long time) throws Exception {
        save(table, key, value, (Serializer) null, time);
    }

    @Override
    public void save(String table, String key, Object object, Converter converter) throws Exception {
        save(table, key, object, converter, 0L);
    }

    @Override
    public void save(String table, String key, Object object, Converter converter, long time) throws Exception {
        // The converter runs before any serialization, and a null converter passes the object
        // through unchanged. The serializer stays null, so the subclass's default applies; in
        // RedisStore that is Java serialization of the converted object.
        save(table, key, converter == null ? object : converter.convert(object), (Serializer) null, time);
    }

    @Override
    public Object get(String table, String key) throws Exception {
        return get(table, key, null);
    }

    @Override
    public void deleteAlias(String table, String key) {
        // Only the key's own alias entry goes; other keys sharing the same alias keep theirs.
        delete(aliasTable(table), key);
    }

    @Override
    public List<Object> getAlias(String table, String key) throws Exception {
        List<Object> values = new ArrayList<Object>();
        // The key argument is read here as an alias, so this collects the values of every key
        // grouped under it. Members whose value is gone (null) are skipped, so the list can be
        // shorter than the group, and its order follows HashSet iteration.
        for (String member : groupOfSameAlias(table, key)) {
            Object value = get(table, member);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public Set<String> groupOfSameAlias(String group, String key) throws Exception {
        Set<String> keys = new HashSet<String>();
        // A key put with alias "x" maps to value "x" in the alias table. For entries a->"x",
        // b->"x", c->"y", a lookup of "x" yields {a, b}. A null key throws NullPointerException on
        // equals.
        for (Map.Entry<String, Object> entry : getAllTableEntries(aliasTable(group)).entrySet()) {
            if (key.equals(entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    @Override
    public Set<String> aliasesOfKey(String table, String key) throws Exception {
        Set<String> aliases = new HashSet<String>();
        // The alias table keeps one value per key, so the set holds at most one alias.
        Object alias = get(aliasTable(table), key);
        if (alias != null) {
            aliases.add((String) alias);
        }
        return aliases;
    }

    private static String aliasTable(String table) {
        // For example, table "session" gives "session@alias".
        return table + StateHubService.ALIAS_TABLE_SUFFIX;
    }
}
