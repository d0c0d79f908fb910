package com.fr.module;

/**
 * Attributes a module carries; each value is a String.
 */
public enum ModuleAttribute {

    /**
     * "true" when the module starts and stops together with its parent.
     */
    AutoInvokeByParent
}
