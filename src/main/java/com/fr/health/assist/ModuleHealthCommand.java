package com.fr.health.assist;

import com.fr.cluster.core.FineHealthDetails;
import com.fr.event.Event;
import com.fr.stable.collections.combination.Pair;

/**
 * Health events; the payload is the reporting node's id and the new health details.
 */
public enum ModuleHealthCommand implements Event<Pair<String, FineHealthDetails>> {

    UPDATE_HEALTH
}
