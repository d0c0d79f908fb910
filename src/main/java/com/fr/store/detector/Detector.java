package com.fr.store.detector;

import com.fr.store.detector.assist.DetectorParameterCollection;

/**
 * Checks and stores the settings of one type of state service.
 */
public interface Detector {

    boolean accept(String stateServiceType);

    String getType();

    Detector build();

    /**
     * The stored settings, to show them again.
     */
    DetectorParameterCollection getStateServiceConfig();

    /**
     * Tests the given settings and, when they work, stores them and makes this type the configured
     * one.
     *
     * @return whether the settings and type were configured already
     */
    boolean pingAndSet(DetectorParameterCollection collection) throws Exception;

    /**
     * Tests the given settings; throws DetectorException when they do not work.
     */
    void ping(DetectorParameterCollection collection) throws Exception;

    /**
     * Tests the stored settings.
     */
    boolean testConnection() throws Exception;
}
