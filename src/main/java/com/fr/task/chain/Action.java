package com.fr.task.chain;

/**
 * One step of an {@link ActionChain}.
 *
 * @param <T> the type of the result
 */
public interface Action<T> {

    /**
     * @return the valid result of this step
     * @throws ActionException when this step has no valid result
     */
    T run() throws ActionException;
}
