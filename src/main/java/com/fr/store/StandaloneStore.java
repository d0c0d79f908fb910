/*
 * Keeps tables as a map from table name to key → Entry, where an Entry pairs a value with its
 * absolute expiry instant. Expiry is checked lazily: get drops an expired entry it meets, listing
 * skips expired ones, and refresh purges all of them. One shared instance holds all tables, so
 * every holder of it sees the same data.
 */
package com.fr.store;

import com.fr.serialization.Serializer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store of the standalone state service: tables kept in this process's memory. Values are
 * kept as given, so a serializer is not needed.
 */
public class StandaloneStore extends AbstractStore {

    private static final StandaloneStore INSTANCE = new StandaloneStore();

    /**
     * Both levels are concurrent maps, so saves, reads and refresh can run from several threads
     * without outside locking.
     */
    private final Map<String, Map<String, Entry>> tables = new ConcurrentHashMap<String, Map<String, Entry>>();

    /**
     * One memory per process, whichever standalone component hands it out.
     */
    public static StandaloneStore getInstance() {
        return INSTANCE;
    }

    private StandaloneStore() {
    }

    @Override
    public void save(String table, String key, Object value, Serializer serializer, long time) {
        // computeIfAbsent creates a missing table atomically. A time of 0 or less maps to
        // Long.MAX_VALUE, which never expires, while time 5000 saved at now 1000 gives expireAt
        // 6000. The serializer is ignored.
        Map<String, Entry> entries = tables.computeIfAbsent(table, t -> new ConcurrentHashMap<String, Entry>());
        entries.put(key, new Entry(value, time > 0 ? System.currentTimeMillis() + time : Long.MAX_VALUE));
    }

    @Override
    public Object get(String table, String key, Serializer serializer) {
        Map<String, Entry> entries = tables.get(table);
        Entry entry = entries == null ? null : entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired()) {
            // The two-argument remove deletes only if the same Entry is still mapped, so a newer
            // save made in between is kept.
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    @Override
    public void delete(String table, String key) {
        Map<String, Entry> entries = tables.get(table);
        if (entries != null) {
            entries.remove(key);
        }
    }

    @Override
    public void clear(String table) {
        // The whole inner map goes, and a later save recreates it.
        tables.remove(table);
    }

    @Override
    public Map<String, Object> getAllTableEntries(String table) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Entry> entries = tables.get(table);
        if (entries != null) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                // Expired entries are skipped here but stay in the map until get or refresh meets
                // them.
                if (!entry.getValue().isExpired()) {
                    result.put(entry.getKey(), entry.getValue().value);
                }
            }
        }
        return result;
    }

    /**
     * Memory needs no restart: the tables stay.
     */
    @Override
    public void restart() {
    }

    /**
     * Drops the expired entries of every table.
     */
    @Override
    public void refresh() {
        for (Map<String, Entry> entries : tables.values()) {
            entries.values().removeIf(Entry::isExpired);
        }
    }

    private static class Entry {
        private final Object value;
        private final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean isExpired() {
            // The comparison is >=, so an entry counts as expired from exactly expireAt on;
            // Long.MAX_VALUE is never reached.
            return System.currentTimeMillis() >= expireAt;
        }
    }
}
