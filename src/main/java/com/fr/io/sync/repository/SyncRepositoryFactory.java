/*
 * Serves profiles of type "SYNC" from one shared instance. Each produce wraps the repository that
 * ResourceModuleContext reports as current at that moment in a SyncRepository named after the
 * profile. produce must therefore run after the repository to be wrapped has been made current.
 */
package com.fr.io.sync.repository;

import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.ResourceRepositoryFactory;

/**
 * Makes the "SYNC" repositories: each wraps the repository that is current when it is installed.
 */
public class SyncRepositoryFactory implements ResourceRepositoryFactory {

    private static final SyncRepositoryFactory INSTANCE = new SyncRepositoryFactory();

    public static SyncRepositoryFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public String getIdentity() {
        return "SYNC";
    }

    @Override
    public ResourceRepository produce(RepositoryProfile profile) {
        return new SyncRepository(profile.getName(), ResourceModuleContext.getCurrentRepo());
    }
}
