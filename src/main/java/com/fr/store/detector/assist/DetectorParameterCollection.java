package com.fr.store.detector.assist;

import java.util.Map;

/**
 * Settings of a state service as the admin side sends and shows them.
 */
public interface DetectorParameterCollection {

    /**
     * Whether the state service setting is switched on.
     */
    boolean isOpen();

    Map<String, Object> getConfig();

    void setConfig(Map<String, Object> config);
}
