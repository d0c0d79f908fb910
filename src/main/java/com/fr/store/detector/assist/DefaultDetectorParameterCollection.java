/*
 * Plain holder of the admin-side settings. open starts as true and config as null until set. The
 * map is stored and returned by reference, so changes made through it by a caller show here.
 */
package com.fr.store.detector.assist;

import java.util.Map;

public class DefaultDetectorParameterCollection implements DetectorParameterCollection {

    private boolean open = true;
    private Map<String, Object> config;

    public DefaultDetectorParameterCollection() {
    }

    public DefaultDetectorParameterCollection(boolean open, Map<String, Object> config) {
        this.open = open;
        this.config = config;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Map<String, Object> getConfig() {
        return config;
    }

    @Override
    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }
}
