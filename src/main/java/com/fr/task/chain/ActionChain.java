package com.fr.task.chain;

import com.fr.log.FineLoggerFactory;

import java.util.List;

/**
 * Tries its steps in order and keeps the first valid result.
 *
 * @param <T> the type of the result
 */
public class ActionChain<T> {

    private final List<Action<T>> actions;

    ActionChain(List<Action<T>> actions) {
        this.actions = actions;
    }

    /**
     * @return the result of the first step that has a valid one, null when none has
     */
    public T run() {
        for (Action<T> action : actions) {
            try {
                return action.run();
            } catch (ActionException e) {
                FineLoggerFactory.getLogger().debug("Action failed: {}", e.getMessage());
            }
        }
        return null;
    }
}
