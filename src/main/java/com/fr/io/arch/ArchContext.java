package com.fr.io.arch;

import com.fr.io.base.arch.ResourceArchitectureProvider;

/**
 * Entrance of the ARCH component.
 */
public class ArchContext {

    private final ResourceArchitectureProvider architecture;

    public ArchContext(ResourceArchitectureProvider architecture) {
        this.architecture = architecture;
    }

    public ResourceArchitectureProvider getArchitecture() {
        return architecture;
    }

    /**
     * Starts watching the resource files on disk.
     */
    public void startMonitor() {
        architecture.getMonitor().start();
    }
}
