package com.fr.workspace.resource;

import com.fr.io.context.ResourceModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects the bytes of a resource file and writes them through the current repository on close.
 */
public class WorkResourceOutputStream extends ByteArrayOutputStream {

    private final String path;
    private boolean closed = false;

    /**
     * @param path the file path relative to the work directory
     */
    public WorkResourceOutputStream(String path) {
        this.path = path;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            ResourceModuleContext.getCurrentRepo().write(path, toByteArray());
        }
    }
}
