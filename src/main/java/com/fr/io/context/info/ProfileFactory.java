/*
 * Builds a RepositoryProfile from the factory type, name and work root, passed through unchecked.
 */
package com.fr.io.context.info;

/**
 * Creates repository profiles.
 */
public class ProfileFactory {

    public static RepositoryProfile create(String type, String name, String workRoot) {
        return new RepositoryProfile(type, name, workRoot);
    }
}
