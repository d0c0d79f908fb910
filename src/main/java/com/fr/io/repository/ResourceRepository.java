package com.fr.io.repository;

import java.io.IOException;
import java.io.InputStream;

/**
 * A store of resource files. Paths are relative to the work root and use '/' as separator.
 */
public interface ResourceRepository {

    String getRepoName();

    String getWorkRoot();

    /**
     * Whether several nodes work on this one store (then no file needs to be synchronised).
     */
    boolean isShared();

    /**
     * @return the contents of the file, or null when there is no such file
     */
    InputStream read(String path);

    boolean exist(String path);

    /**
     * Creates an empty file and its parent folders.
     *
     * @return true when the file did not exist and was created
     */
    boolean createFile(String path);

    /**
     * Writes the file, replacing its contents and creating its parent folders.
     */
    void write(String path, byte[] data) throws IOException;

    boolean delete(String path);

    /**
     * @return the entries of the folder, empty when it does not exist
     */
    FineFileEntry[] listEntry(String path);
}
