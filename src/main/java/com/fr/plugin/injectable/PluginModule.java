package com.fr.plugin.injectable;

/**
 * The parts of the product a plugin extends.
 */
public enum PluginModule {
    /**
     * Extensions of the core, such as state service components.
     */
    ExtraCore
}
