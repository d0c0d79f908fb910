/*
 * Keeps the latest health details for each module type in a HashMap, so adding a type that is
 * already present replaces the older entry. getHealthDetails returns an array of the current
 * values in no fixed order.
 */
package com.fr.health.recorder;

import com.fr.cluster.core.FineHealthDetails;

import java.util.HashMap;
import java.util.Map;

public class DefaultHealthStatusAggregate implements FineHealthStatusAggregate {
    Map<FineHealthDetails.Type, FineHealthDetails> healthItems = new HashMap<>();

    public Map<FineHealthDetails.Type, FineHealthDetails> getHealthItems() {
        return healthItems;
    }

    @Override
    public void addHealthItem(FineHealthDetails healthItem) {
        healthItems.put(healthItem.moduleType(), healthItem);
    }

    @Override
    public FineHealthDetails[] getHealthDetails() {
        return healthItems.values().toArray(new FineHealthDetails[0]);
    }
}
