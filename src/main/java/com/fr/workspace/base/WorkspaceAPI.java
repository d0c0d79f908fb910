package com.fr.workspace.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface that the workspace hands out an implementation of. The implementation is
 * registered in META-INF/services under the interface name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WorkspaceAPI {

    /**
     * Locale key of the text describing the API.
     */
    String description();
}
