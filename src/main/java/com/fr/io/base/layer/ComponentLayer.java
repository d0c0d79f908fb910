package com.fr.io.base.layer;

/**
 * The layer that runs one component: construct then activate to start it, passive then destruct
 * to stop it.
 *
 * @param <E> the type of the entrance the layer gives to its users
 */
public abstract class ComponentLayer<E> {

    /**
     * @return the entrance of the running component, null when it is not built
     */
    public abstract E entrance();

    public abstract void construct() throws Exception;

    public abstract void activate();

    public abstract void passive();

    public abstract void destruct() throws Exception;
}
