/*
 * Checks that LicNativeConstructor.construct, run in a fresh class loader, logs at debug level
 * that the FinePrivacy native library is missing.
 */
package com.fr.license.security;

import org.junit.Test;

import static com.fr.jvm.assist.FineAssistTest.captureErr;
import static com.fr.jvm.assist.FineAssistTest.isolatedLoader;
import static org.junit.Assert.assertTrue;

public class LicNativeConstructorTest {

    @Test
    public void constructLogsThatThePrivacyLibraryIsNotThere() throws Exception {
        // its refusal is logged at debug level: a class loader of its own gives a logger set up so
        System.setProperty("org.slf4j.simpleLogger.log.com.fr", "debug");
        try {
            ClassLoader loader = isolatedLoader();
            String log = captureErr(() -> {
                try {
                    // Loading with initialisation in the isolated loader sets up the class's
                    // logging while the debug property is set.
                    Class.forName(LicNativeConstructor.class.getName(), true, loader).getMethod("construct").invoke(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            assertTrue(log, log.contains("No native library FinePrivacy for "));
        } finally {
            // Cleared so that later tests keep the default log level.
            System.clearProperty("org.slf4j.simpleLogger.log.com.fr");
        }
    }
}
