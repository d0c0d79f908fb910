package com.fr.io.repository;

/**
 * One entry of a folder listed through a resource repository.
 */
public class FineFileEntry {

    private final String name;
    private final boolean directory;

    public FineFileEntry(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }
}
