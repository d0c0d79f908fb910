package com.fr.workspace;

/**
 * The workspace a node works in.
 */
public interface Workspace {

    /**
     * Whether the workspace is on this machine.
     */
    boolean isLocal();

    /**
     * The absolute path of the work directory.
     */
    String getPath();

    /**
     * The implementation of a {@link com.fr.workspace.base.WorkspaceAPI} interface, null when
     * there is none.
     */
    <T> T get(Class<T> type);
}
