package com.fr.io.context.info;

/**
 * What a repository is made from: the type of its factory, its name and its work root.
 */
public class RepositoryProfile {

    private final String type;
    private final String name;
    private final String workRoot;

    RepositoryProfile(String type, String name, String workRoot) {
        this.type = type;
        this.name = name;
        this.workRoot = workRoot;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getWorkRoot() {
        return workRoot;
    }
}
