package com.fr.config.holder;

import com.fr.config.Configuration;

import java.io.Serializable;

/**
 * Holds one setting value.
 * <p>
 * A holder of a managed configuration reads the store again when another node changed it, and
 * its writes are persisted: inside {@code Configurations.update} when that transaction ends,
 * otherwise at once. A holder inside a stored value (a UniqueKey) or a clone belongs to no
 * configuration and just keeps its value.
 */
public class Conf<T> implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    protected T value;

    /**
     * The configuration whose store holds this value, null when there is none.
     */
    transient Configuration owner;

    public Conf(T value) {
        this.value = value;
    }

    public T get() {
        if (owner != null) {
            ConfigStore.refresh(owner);
        }
        return value;
    }

    public void set(final T value) {
        write(new Runnable() {
            @Override
            public void run() {
                Conf.this.value = value;
            }
        });
    }

    /**
     * Runs a change of the value as a transaction of the owner: the owner is brought up to date
     * first and stored when the (outermost) transaction ends.
     */
    protected void write(Runnable change) {
        if (owner == null) {
            change.run();
            return;
        }
        boolean done = false;
        ConfigStore.begin();
        try {
            ConfigStore.mark(owner);
            change.run();
            done = true;
        } finally {
            ConfigStore.end(done);
        }
    }

    /**
     * A copy of the holder that belongs to no configuration.
     */
    @Override
    public Conf<T> clone() throws CloneNotSupportedException {
        Conf<T> clone = (Conf<T>) super.clone();
        clone.owner = null;
        return clone;
    }
}
