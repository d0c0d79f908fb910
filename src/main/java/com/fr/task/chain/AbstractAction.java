package com.fr.task.chain;

/**
 * A step that computes its result in {@link #doRun()} and accepts it only if {@link #validate} does.
 *
 * @param <T> the type of the result
 */
public abstract class AbstractAction<T> implements Action<T> {

    @Override
    public T run() throws ActionException {
        T result = doRun();
        if (!validate(result)) {
            throw new ActionException("Invalid result " + result + " of " + getClass().getName(), null);
        }
        return result;
    }

    protected abstract T doRun() throws ActionException;

    protected abstract boolean validate(T result);
}
