package com.fr.io.base.layer;

import com.fr.io.base.exception.RepositoryException;
import com.fr.io.context.ResourceModuleContext;

/**
 * A layer that relies on the entrance of another layer.
 *
 * @param <R> the layer relied on
 * @param <E> the type of the entrance of this layer
 */
public abstract class RelyComponentLayer<R extends ComponentLayer<?>, E> extends ComponentLayer<E> {

    private final R relyLayer;

    public RelyComponentLayer(R relyLayer) {
        this.relyLayer = relyLayer;
    }

    public R getRelyLayer() {
        return relyLayer;
    }

    /**
     * Undoes the mask of the repository of that name, so that the repository under it is current
     * again.
     */
    protected void passive(String repoName) throws RepositoryException {
        ResourceModuleContext.getManager().unmask(repoName);
    }
}
