package com.fr.io.sync.cluster;

import com.fr.io.base.arch.FileMonitor;
import com.fr.io.sync.SyncContext;

/**
 * Holds the sync context of the running FSYNC component.
 */
public class ResourceSyncHelper {

    private static volatile SyncContext syncContext;

    /**
     * Binds the context's manager to it, and has the files the monitor sees changed sent to the
     * other nodes.
     */
    public static void setSyncContext(final SyncContext context) {
        context.getSyncManager().bind(context);
        context.getArchitecture().getMonitor().setListener(new FileMonitor.FileChangeListener() {
            @Override
            public void changed(String path) {
                context.getSyncManager().syncChanged(path);
            }
        });
        syncContext = context;
    }

    /**
     * @return the context of the running FSYNC component, null when it does not run
     */
    public static SyncContext getSyncContext() {
        return syncContext;
    }

    /**
     * Starts receiving the messages of the other nodes.
     */
    public static void startListen() {
        syncContext.getSyncManager().startListen();
    }

    /**
     * Asks the calibration node for its resource files (in the background).
     */
    public static void reqBootstrapSync() {
        SyncContext context = syncContext;
        if (context != null) {
            context.getSyncManager().requestSupport(context.getCalibrationNode());
        }
    }

    public static void destroy() {
        SyncContext context = syncContext;
        syncContext = null;
        if (context != null) {
            context.getArchitecture().getMonitor().setListener(null);
            context.getArchitecture().getMonitor().stop();
            context.getSyncManager().close();
        }
    }
}
