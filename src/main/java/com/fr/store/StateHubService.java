package com.fr.store;

import java.util.Set;

/**
 * One table of the state service. Every call goes to the store StateHubManager installed last, so
 * a service kept across a switch follows the switch. Store errors surface unchecked.
 */
public class StateHubService {

    /**
     * A key put with an alias is also saved, with the alias as value, in the table named after its
     * own table plus this suffix.
     */
    public static final String ALIAS_TABLE_SUFFIX = "@alias";

    private final String table;
    private volatile Store store;

    StateHubService(String table, Store store) {
        this.table = table;
        this.store = store;
    }

    void setStore(Store store) {
        this.store = store;
    }

    /**
     * @return the value, null when absent
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        try {
            return (T) current().get(table, key);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void put(String key, Object value) {
        try {
            current().save(table, key, value);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void put(String key, Object value, String alias) {
        try {
            Store current = current();
            current.save(table, key, value);
            current.save(table + ALIAS_TABLE_SUFFIX, key, alias);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Removes the key and its alias.
     */
    public void delete(String key) {
        Store current = current();
        current.delete(table, key);
        current.deleteAlias(table, key);
    }

    /**
     * @return every key of this table put with the alias
     */
    public Set<String> keysOfSameAlias(String alias) {
        try {
            return current().groupOfSameAlias(table, alias);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Store current() {
        Store current = store;
        if (current == null) {
            throw new IllegalStateException("state service is stopped");
        }
        return current;
    }
}
