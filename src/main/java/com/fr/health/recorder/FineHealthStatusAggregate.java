/*
 * Contract for collecting module health details and reading them back as an array.
 */
package com.fr.health.recorder;

import com.fr.cluster.core.FineHealthDetails;

public interface FineHealthStatusAggregate {

    void addHealthItem(FineHealthDetails healthItem);

    FineHealthDetails[] getHealthDetails();
}
