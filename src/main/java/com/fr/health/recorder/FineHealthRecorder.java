package com.fr.health.recorder;

import com.fr.cluster.core.FineHealthDetails;

/**
 * Records the health of the modules of this node.
 */
public interface FineHealthRecorder {

    void updateHealthInfo(FineHealthDetails.Type moduleType, FineHealthDetails.Level level, String detail);

    void updateHealthInfo(FineHealthDetails.Type moduleType, FineHealthDetails.Level level, String detail,
                          FineHealthDetails.Priority priority);

    FineHealthDetails[] getHealthDetails();

    void stop();

    /**
     * Told of every health update, with the id of the node that reports it.
     */
    void infoFreq(String nodeId, FineHealthDetails details);
}
