/*
 * Wraps another repository under its own name. getRepoName answers from this object, while the
 * work root, the sharing flag and every file operation go to the wrapped repository, and its
 * results and exceptions come back unchanged. Subclasses override single calls and reach the
 * wrapped repository through the protected field.
 */
package com.fr.io.repository;

import java.io.IOException;
import java.io.InputStream;

/**
 * A repository under another name that passes every call to the repository it wraps.
 */
public class DelegateResourceRepository implements ResourceRepository {

    private final String repoName;
    /**
     * Protected so that a subclass can call the wrapped repository directly and so skip its own
     * overrides of the same method.
     */
    protected final ResourceRepository delegate;

    public DelegateResourceRepository(String repoName, ResourceRepository delegate) {
        this.repoName = repoName;
        this.delegate = delegate;
    }

    @Override
    public String getRepoName() {
        return repoName;
    }

    @Override
    public String getWorkRoot() {
        return delegate.getWorkRoot();
    }

    @Override
    public boolean isShared() {
        return delegate.isShared();
    }

    @Override
    public InputStream read(String path) {
        return delegate.read(path);
    }

    @Override
    public boolean exist(String path) {
        return delegate.exist(path);
    }

    @Override
    public boolean createFile(String path) {
        return delegate.createFile(path);
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        delegate.write(path, data);
    }

    @Override
    public boolean delete(String path) {
        return delegate.delete(path);
    }

    @Override
    public FineFileEntry[] listEntry(String path) {
        return delegate.listEntry(path);
    }
}
