package com.fr.io.base.arch;

import com.fr.io.repository.ResourceRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The file tree of the user's repository: which files are cluster resources, and the monitor
 * that watches them on disk. Folders that belong to the node itself (its identity and settings in
 * config, the configuration store, logs) are no resources.
 */
public class ResourceArchitectureProvider {

    private static final Set<String> NODE_FOLDERS = new HashSet<String>(Arrays.asList("config", "config-store", "logs"));

    private final FileMonitor monitor = new FileMonitor(this);
    private volatile ResourceRepository repository;

    /**
     * Describes the repository from now on.
     */
    public void bind(ResourceRepository repository) {
        this.repository = repository;
    }

    public ResourceRepository getRepository() {
        return repository;
    }

    public FileMonitor getMonitor() {
        return monitor;
    }

    /**
     * @return whether the file belongs to this node alone and is never synchronised
     */
    public boolean isNodeLocal(String path) {
        String normalized = path.replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        int index = normalized.indexOf('/');
        return NODE_FOLDERS.contains(index < 0 ? normalized : normalized.substring(0, index));
    }

    /**
     * @return the relative paths of every resource file on disk
     */
    public List<String> listResources() {
        List<String> result = new ArrayList<String>();
        collect(new File(repository.getWorkRoot()), "", result);
        return result;
    }

    private void collect(File dir, String prefix, List<String> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String path = prefix + child.getName();
            if (isNodeLocal(path)) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, path + "/", result);
            } else {
                result.add(path);
            }
        }
    }
}
