/*
 * Holds string constants for module health info and the standalone service name.
 */
package com.fr.health.assist;

public class ModuleHealthConstant {

    public static final String INIT_HEALTH_INFO = "module initing";
    public static final String DEFAULT_HEALTH_INFO = "all right";

    public static final String STANDALONE_STATE_SERVICE = "standalone";
}
