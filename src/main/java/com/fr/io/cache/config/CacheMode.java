package com.fr.io.cache.config;

/**
 * How resource files are cached.
 */
public enum CacheMode {
    /**
     * Every read goes to the repository.
     */
    NONE,
    /**
     * Contents read are kept in memory until the file is written or deleted.
     */
    MEMORY
}
