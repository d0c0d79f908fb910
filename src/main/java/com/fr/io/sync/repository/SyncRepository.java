package com.fr.io.sync.repository;

import com.fr.io.repository.DelegateResourceRepository;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.sync.SyncContext;
import com.fr.io.sync.cluster.ResourceSyncHelper;
import com.fr.io.sync.cluster.SyncMessage;
import com.fr.log.FineLoggerFactory;

import java.io.IOException;

/**
 * Wraps the user's repository and sends each write, new file and delete of a resource file to the
 * other nodes, waiting for their confirmations. A write that the other nodes do not confirm fails.
 */
public class SyncRepository extends DelegateResourceRepository {

    public SyncRepository(String repoName, ResourceRepository delegate) {
        super(repoName, delegate);
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        delegate.write(path, data);
        if (!sync(path, SyncMessage.write(path, data))) {
            throw new IOException("Sync of " + path + " to cluster failed.");
        }
    }

    @Override
    public boolean createFile(String path) {
        boolean created = delegate.createFile(path);
        if (created) {
            sync(path, SyncMessage.write(path, new byte[0]));
        }
        return created;
    }

    @Override
    public boolean delete(String path) {
        boolean deleted = delegate.delete(path);
        if (deleted) {
            sync(path, SyncMessage.delete(path));
        }
        return deleted;
    }

    /**
     * @return false when the other nodes did not confirm the message
     */
    private boolean sync(String path, SyncMessage message) {
        SyncContext context = ResourceSyncHelper.getSyncContext();
        if (context == null || context.getArchitecture().isNodeLocal(path)) {
            return true;
        }
        context.getArchitecture().getMonitor().mark(path);
        if (!context.getSyncManager().sync(message)) {
            FineLoggerFactory.getLogger().error("Sync {} to cluster failed.", message);
            return false;
        }
        return true;
    }
}
