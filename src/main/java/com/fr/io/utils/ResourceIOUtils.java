package com.fr.io.utils;

import com.fr.io.context.ResourceModuleContext;
import com.fr.io.repository.FineFileEntry;
import com.fr.log.FineLoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * File access through the current resource repository. Paths are relative to the work directory.
 */
public class ResourceIOUtils {

    /**
     * @return the contents of the file, or null when there is none
     */
    public static InputStream read(String path) {
        return ResourceModuleContext.getCurrentRepo().read(path);
    }

    public static boolean exist(String path) {
        return ResourceModuleContext.getCurrentRepo().exist(path);
    }

    public static boolean createFile(String path) {
        return ResourceModuleContext.getCurrentRepo().createFile(path);
    }

    /**
     * @return false when the file could not be written (the cause is logged)
     */
    public static boolean write(String path, byte[] data) {
        try {
            ResourceModuleContext.getCurrentRepo().write(path, data);
            return true;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        }
    }

    public static boolean delete(String path) {
        return ResourceModuleContext.getCurrentRepo().delete(path);
    }

    public static FineFileEntry[] listEntry(String path) {
        return ResourceModuleContext.getCurrentRepo().listEntry(path);
    }

    /**
     * Closes each non-null closeable, logging failures.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }
}
