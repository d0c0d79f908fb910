/*
 * Loads the FinePrivacy native library once, from a static initializer, so calling the empty
 * construct() only serves to force class initialization.
 */
package com.fr.license.security;

import com.fr.general.CommonArchUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Hidden;

/**
 * 加载native库
 */
@Hidden
public class LicNativeConstructor {

    static {
        loadNativeLib();
    }

    public static void construct() {

    }

    private static void loadNativeLib() {
        FineLoggerFactory.getLogger().debug("Privacy lib's Classloader is {} ", LicNativeConstructor.class.getClassLoader());
        try {
            String path = CommonArchUtils.findAgentPath("FinePrivacy");
            System.load(path);
            FineLoggerFactory.getLogger().debug("{} loaded successfully", path);
        } catch (Throwable e) {
            // Any failure, including UnsatisfiedLinkError from System.load, is logged at debug
            // level and not rethrown, so the class still initializes.
            FineLoggerFactory.getLogger().debug(e.getMessage(), e);
        }
    }
}
