/*
 * Save serializes the value, writes it under its value key and then adds the key to the table's
 * Redis set. Get reads the value key alone. The set is what clear and getAllTableEntries walk to
 * enumerate a table. Because only value keys carry an expiry, set members outlive expired values
 * until getAllTableEntries prunes them. The six protected primitives are the single point of
 * contact with Redis, so a subclass can redirect all of them, as RedisClusterStore does.
 */
package com.fr.store;

import com.fr.serialization.Serializer;
import com.fr.store.impl.redis.RedisTemplate;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.SafeEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store of the "redis" state service. An entry of table T is the Redis string
 * prefix + T + ":" + key holding the serialized value (Java serialization unless a serializer is
 * given), with the given time as its expiry; the Redis set prefix + T lists the keys of the table.
 */
public class RedisStore extends AbstractStore {

    private static final String SEPARATOR = ":";

    /**
     * This serializer is used whenever none is given. Values must then be Serializable, or
     * writeObject throws NotSerializableException. Reading needs the same serializer that wrote
     * the bytes.
     */
    private static final Serializer JAVA_SERIALIZER = new Serializer() {
        @Override
        public byte[] serialize(Object value) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            return bytes.toByteArray();
        }

        @Override
        public Object deserialize(byte[] bytes) throws Exception {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            }
        }
    };

    private final String tableNamePrefix;
    private final long expireStateRemoveInterval;
    /**
     * Holds the last prune time per table, in milliseconds. It is a concurrent map because
     * getAllTableEntries may run on several threads at once.
     */
    private final Map<String, Long> lastRemoves = new ConcurrentHashMap<String, Long>();

    public RedisStore(String tableNamePrefix, long expireStateRemoveInterval) {
        this.tableNamePrefix = tableNamePrefix;
        this.expireStateRemoveInterval = expireStateRemoveInterval;
    }

    @Override
    public void save(String table, String key, Object value, Serializer serializer, long time) throws Exception {
        byte[] bytes = (serializer == null ? JAVA_SERIALIZER : serializer).serialize(value);
        // The set member carries no expiry, so it stays listed after the value lapses. If the
        // write throws, the set is left untouched.
        write(valueKey(table, key), bytes, time);
        addMember(tableNamePrefix + table, key);
    }

    @Override
    public Object get(String table, String key, Serializer serializer) throws Exception {
        byte[] bytes = read(valueKey(table, key));
        return bytes == null ? null : (serializer == null ? JAVA_SERIALIZER : serializer).deserialize(bytes);
    }

    @Override
    public void delete(String table, String key) {
        remove(valueKey(table, key));
        removeMembers(tableNamePrefix + table, key);
    }

    @Override
    public void clear(String table) {
        // Keys are listed first and each value key removed, then the set itself is deleted.
        for (String key : members(tableNamePrefix + table)) {
            remove(valueKey(table, key));
        }
        remove(tableNamePrefix + table);
    }

    /**
     * Keys whose entry expired are left out, and dropped from the table's set at most once per
     * expireStateRemoveInterval.
     */
    @Override
    public Map<String, Object> getAllTableEntries(String table) {
        Map<String, Object> entries = new HashMap<String, Object>();
        List<String> expired = new ArrayList<String>();
        try {
            for (String key : members(tableNamePrefix + table)) {
                // A null here means the value key has lapsed or been deleted while its set member
                // remains.
                Object value = get(table, key);
                if (value == null) {
                    expired.add(key);
                } else {
                    entries.put(key, value);
                }
            }
        } catch (RuntimeException e) {
            // Checked exceptions from get are wrapped in IllegalStateException, because this
            // method declares none.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        long now = System.currentTimeMillis();
        Long last = lastRemoves.get(table);
        // With an interval of 60000, a last prune at 1000 and now 50000, the difference is 49000 <
        // 60000, so no prune runs, though expired keys are still left out of the result. The first
        // call for a table (last null) prunes at once, and an interval of 0 prunes on every call
        // that found expired keys.
        if (!expired.isEmpty() && (last == null || now - last >= expireStateRemoveInterval)) {
            removeMembers(tableNamePrefix + table, expired.toArray(new String[0]));
            // The timestamp moves only when a prune actually runs.
            lastRemoves.put(table, now);
        }
        return entries;
    }

    /**
     * Drops the connections; the next call connects again with the current settings.
     */
    @Override
    public void restart() {
        RedisTemplate.getInstance().close();
    }

    /**
     * Redis removes expired entries itself.
     */
    @Override
    public void refresh() {
    }

    private String valueKey(String table, String key) {
        // With prefix P, table "t" and key "k", the value key is "Pt:k", while the table's set is
        // "Pt".
        return tableNamePrefix + table + SEPARATOR + key;
    }

    protected void write(String key, byte[] value, long time) {
        // Each primitive borrows a pooled connection, and try-with-resources closes it, returning
        // it to the pool, even when the command throws.
        try (Jedis jedis = RedisTemplate.getInstance().getResource()) {
            if (time > 0) {
                // SafeEncoder turns the key into bytes so the binary overload can store the raw
                // value.
                jedis.psetex(SafeEncoder.encode(key), time, value);
            } else {
                jedis.set(SafeEncoder.encode(key), value);
            }
        }
    }

    protected byte[] read(String key) {
        try (Jedis jedis = RedisTemplate.getInstance().getResource()) {
            return jedis.get(SafeEncoder.encode(key));
        }
    }

    protected void remove(String key) {
        try (Jedis jedis = RedisTemplate.getInstance().getResource()) {
            jedis.del(key);
        }
    }

    protected void addMember(String set, String member) {
        try (Jedis jedis = RedisTemplate.getInstance().getResource()) {
            jedis.sadd(set, member);
        }
    }

    protected void removeMembers(String set, String... members) {
        try (Jedis jedis = RedisTemplate.getInstance().getResource()) {
            jedis.srem(set, members);
        }
    }

    protected Set<String> members(String set) {
        try (Jedis jedis = RedisTemplate.getInstance().getResource()) {
            return jedis.smembers(set);
        }
    }
}
