package com.fr.io.repository;

import com.fr.io.context.info.RepositoryProfile;

/**
 * Makes the repositories of one profile type.
 */
public interface ResourceRepositoryFactory {

    /**
     * @return the profile type this factory serves, e.g. "LOCAL"
     */
    String getIdentity();

    ResourceRepository produce(RepositoryProfile profile);
}
