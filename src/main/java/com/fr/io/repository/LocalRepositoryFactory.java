package com.fr.io.repository;

import com.fr.io.context.info.RepositoryProfile;

/**
 * Folder repositories: "LOCAL" for the node's own work directory, "SHARED" for a folder that all
 * nodes of the cluster mount.
 */
public class LocalRepositoryFactory implements ResourceRepositoryFactory {

    public static final LocalRepositoryFactory LOCAL = new LocalRepositoryFactory("LOCAL", false);
    public static final LocalRepositoryFactory SHARED = new LocalRepositoryFactory("SHARED", true);

    private final String identity;
    private final boolean shared;

    private LocalRepositoryFactory(String identity, boolean shared) {
        this.identity = identity;
        this.shared = shared;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public ResourceRepository produce(RepositoryProfile profile) {
        return new LocalResourceRepository(profile.getName(), profile.getWorkRoot(), shared);
    }
}
