package com.fr.io.context;

/**
 * The settings of the resource module that follow from the current repository.
 */
public class ResourceModuleConfig {

    /**
     * @return whether the repository switched to (not a mask) is shared by the nodes
     */
    public boolean isRepoShared() {
        return ResourceModuleContext.getBaseRepo().isShared();
    }
}
