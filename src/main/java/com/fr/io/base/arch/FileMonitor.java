package com.fr.io.base.arch;

import com.fr.concurrent.NamedThreadFactory;
import com.fr.log.FineLoggerFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches the resource files on disk and tells its listener of each file changed, added or
 * removed by other means than the repository (which reports its own writes through mark).
 */
public class FileMonitor {

    private static final long SCAN_INTERVAL = 2000;

    private final ResourceArchitectureProvider architecture;
    private volatile FileChangeListener listener;
    private ScheduledExecutorService scanner;
    private Map<String, Long> stamps = new HashMap<String, Long>();

    FileMonitor(ResourceArchitectureProvider architecture) {
        this.architecture = architecture;
    }

    public void setListener(FileChangeListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isRunning() {
        return scanner != null;
    }

    /**
     * Starts watching from the files as they are now; does nothing when it watches already.
     */
    public synchronized void start() {
        if (scanner != null) {
            return;
        }
        stamps = scan();
        scanner = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("ResourceFileMonitor", true));
        scanner.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, SCAN_INTERVAL, SCAN_INTERVAL, TimeUnit.MILLISECONDS);
        FineLoggerFactory.getLogger().info("Resource file monitor started.");
    }

    public synchronized void stop() {
        if (scanner != null) {
            scanner.shutdownNow();
            scanner = null;
            FineLoggerFactory.getLogger().info("Resource file monitor stopped.");
        }
    }

    /**
     * Takes the file as it is now as known, so that a write through the repository is not seen
     * as a change on disk.
     */
    public synchronized void mark(String path) {
        Long stamp = stamp(new File(architecture.getRepository().getWorkRoot(), path));
        if (stamp == null) {
            stamps.remove(path);
        } else {
            stamps.put(path, stamp);
        }
    }

    private void check() {
        Map<String, Long> changed = new HashMap<String, Long>();
        synchronized (this) {
            Map<String, Long> current = scan();
            for (Map.Entry<String, Long> entry : current.entrySet()) {
                if (!entry.getValue().equals(stamps.get(entry.getKey()))) {
                    changed.put(entry.getKey(), entry.getValue());
                }
            }
            for (String path : stamps.keySet()) {
                if (!current.containsKey(path)) {
                    changed.put(path, null);
                }
            }
            stamps = current;
        }
        FileChangeListener target = listener;
        for (String path : changed.keySet()) {
            FineLoggerFactory.getLogger().info("Resource {} changed on disk.", path);
            if (target != null) {
                try {
                    target.changed(path);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }

    private Map<String, Long> scan() {
        Map<String, Long> result = new HashMap<String, Long>();
        String root = architecture.getRepository().getWorkRoot();
        for (String path : architecture.listResources()) {
            Long stamp = stamp(new File(root, path));
            if (stamp != null) {
                result.put(path, stamp);
            }
        }
        return result;
    }

    private static Long stamp(File file) {
        return file.isFile() ? file.lastModified() * 31 + file.length() : null;
    }

    /**
     * Told of a resource file changed on disk; the file may be gone.
     */
    public interface FileChangeListener {
        void changed(String path);
    }
}
