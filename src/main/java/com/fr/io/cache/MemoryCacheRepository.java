/*
 * Keeps the full bytes of each file in memory on its first read and serves later reads from there,
 * passing every other call to the delegate. createFile, write and delete drop the entry for that
 * path so the next read goes to the delegate again; these three are the only places entries are
 * removed.
 */
package com.fr.io.cache;

import com.fr.io.repository.DelegateResourceRepository;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the contents of the files read in memory and drops them when the file is written,
 * created or deleted.
 */
public class MemoryCacheRepository extends DelegateResourceRepository {

    private final Map<String, byte[]> contents = new ConcurrentHashMap<String, byte[]>();

    public MemoryCacheRepository(String repoName, ResourceRepository delegate) {
        super(repoName, delegate);
    }

    @Override
    public InputStream read(String path) {
        byte[] data = contents.get(path);
        if (data == null) {
            InputStream in = delegate.read(path);
            if (in == null) {
                return null;
            }
            try {
                // The whole file is buffered at once; a read failure is logged and returns null
                // without caching anything.
                data = in.readAllBytes();
            } catch (IOException e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
                return null;
            } finally {
                ResourceIOUtils.close(in);
            }
            contents.put(path, data);
        }
        // Each caller gets its own stream over the shared array, so readers do not disturb each
        // other's position.
        return new ByteArrayInputStream(data);
    }

    @Override
    public boolean createFile(String path) {
        contents.remove(path);
        return delegate.createFile(path);
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        contents.remove(path);
        try {
            delegate.write(path, data);
        } finally {
            // Removed again after the write: a read running during the write may have cached old
            // or partial content, and this drops it whether the write succeeds or throws.
            contents.remove(path);
        }
    }

    @Override
    public boolean delete(String path) {
        contents.remove(path);
        return delegate.delete(path);
    }
}
