package com.fr.workspace;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the current workspace: the local work directory named by the system property
 * {@code fr.work.dir} (default {@code work} under the current directory).
 */
public class WorkContext {

    private static final Workspace CURRENT = new LocalWorkspace();

    public static Workspace getCurrent() {
        return CURRENT;
    }

    private static class LocalWorkspace implements Workspace {

        private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public String getPath() {
            return new File(System.getProperty("fr.work.dir", "work")).getAbsolutePath();
        }

        /**
         * The first implementation java.util.ServiceLoader finds, kept for later calls.
         */
        @Override
        public <T> T get(Class<T> type) {
            Object service = services.get(type);
            if (service == null) {
                Iterator<T> found = ServiceLoader.load(type).iterator();
                if (!found.hasNext()) {
                    return null;
                }
                service = services.computeIfAbsent(type, key -> found.next());
            }
            return type.cast(service);
        }
    }
}
