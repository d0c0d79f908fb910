/*
 * Maps each repository path onto a file under the work root and carries out the operation with
 * java.io and java.nio. Read, create and list report a failure as null, false or an empty array,
 * and only write lets an IOException out to the caller. The shared flag is only stored and
 * reported back.
 */
package com.fr.io.repository;

import com.fr.log.FineLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A repository over a folder of the local file system.
 */
public class LocalResourceRepository implements ResourceRepository {

    private final String repoName;
    private final String workRoot;
    private final boolean shared;

    public LocalResourceRepository(String repoName, String workRoot, boolean shared) {
        this.repoName = repoName;
        this.workRoot = workRoot;
        this.shared = shared;
    }

    @Override
    public String getRepoName() {
        return repoName;
    }

    @Override
    public String getWorkRoot() {
        return workRoot;
    }

    @Override
    public boolean isShared() {
        return shared;
    }

    /**
     * Every operation resolves its path here, so a root of /opt/work with the path a/b.txt gives
     * /opt/work/a/b.txt.
     */
    private File file(String path) {
        return new File(workRoot, path);
    }

    @Override
    public InputStream read(String path) {
        File file = file(path);
        // A folder or a missing path gives null, which the interface defines as no such file.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean exist(String path) {
        return file(path).exists();
    }

    @Override
    public boolean createFile(String path) {
        File file = file(path);
        // Parents are made first so that createNewFile does not throw on a missing folder; the
        // result of mkdirs is ignored because it is false when the folder already exists.
        file.getParentFile().mkdirs();
        try {
            return file.createNewFile();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        // With no open options, Files.write creates the file or truncates it before writing, so
        // old contents never remain.
        Files.write(file.toPath(), data);
    }

    @Override
    public boolean delete(String path) {
        return file(path).delete();
    }

    @Override
    public FineFileEntry[] listEntry(String path) {
        File[] children = file(path).listFiles();
        // listFiles returns null when the path is not a folder or cannot be read.
        if (children == null) {
            return new FineFileEntry[0];
        }
        FineFileEntry[] entries = new FineFileEntry[children.length];
        for (int i = 0; i < children.length; i++) {
            entries[i] = new FineFileEntry(children[i].getName(), children[i].isDirectory());
        }
        return entries;
    }
}
