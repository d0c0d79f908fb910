package com.fr.health.detector;

import com.fr.cluster.core.FineHealthDetails;

/**
 * Watches the health of one module type.
 */
public interface FineHealthDetectorClient {

    FineHealthDetails.Type key();

    /**
     * Starts checking the module periodically.
     */
    void loopHealthDetect();

    void stopLoopHealthDetect();

    /**
     * Checks the module once and records its health.
     */
    void activeHealthDetect();

    /**
     * What to do when a check fails.
     */
    void activeHealthFix();

    HealthClientMan man();
}
