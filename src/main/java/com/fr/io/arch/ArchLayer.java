package com.fr.io.arch;

import com.fr.io.base.arch.ResourceArchitectureProvider;
import com.fr.io.base.layer.ComponentLayer;
import com.fr.io.context.ResourceModuleContext;

/**
 * Architecture layer: the file tree the other components work on. Activating binds it to the
 * current repository, the one the upper layers mask.
 */
public class ArchLayer extends ComponentLayer<ArchContext> {

    private ArchContext archContext;

    @Override
    public ArchContext entrance() {
        return archContext;
    }

    @Override
    public void construct() {
        archContext = new ArchContext(new ResourceArchitectureProvider());
    }

    @Override
    public void activate() {
        archContext.getArchitecture().bind(ResourceModuleContext.getCurrentRepo());
    }

    @Override
    public void passive() {
        archContext.getArchitecture().getMonitor().stop();
    }

    @Override
    public void destruct() {
        archContext = null;
    }
}
