/*
 * Keeps the registered health detectors in a map keyed by their type, and starts or stops their
 * detection loops one at a time or all together. Registration checks ModuleHealthDetectorConfig's
 * blacklist, but the start-all and stop-all loops do not.
 */
package com.fr.health.detector;

import com.fr.cluster.core.FineHealthDetails;
import com.fr.health.assist.ModuleHealthDetectorConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 监控器聚合
 *
 */
public class HealthDetectorAggregate {

    /**
     * Holds one detector per Type. A second detector with the same key replaces the first in the
     * map and stops it.
     */
    private Map<FineHealthDetails.Type, FineHealthDetectorClient> detectors = new HashMap<FineHealthDetails.Type, FineHealthDetectorClient>();

    public void registerActiveDetector(FineHealthDetectorClient detector, boolean enable) {
        if (detector == null) {
            return;
        }
        FineHealthDetectorClient replaced = detectors.put(detector.key(), detector);
        // Registering the same instance again leaves it running; only a different detector
        // displaced from the key is stopped.
        if (replaced != null && replaced != detector) {
            replaced.stopLoopHealthDetect();
        }
        // The blacklist check comes after the put, so a blacklisted detector is still stored and
        // startAllDetector will start it. The match is on the type's name(), so a type is skipped
        // when its exact name string is listed.
        if (newList(ModuleHealthDetectorConfig.getInstance().getBlacklist()).contains(detector.key().name())) {
            return;
        }
        if (enable) {
            startDetector(detector.key());
        }
    }


    public void unRegisterDetector(FineHealthDetectorClient detector) {
        if (detector == null) {
            return;
        }
        // The key must be registered: otherwise get returns null and stopLoopHealthDetect throws
        // NullPointerException.
        detectors.get(detector.key()).stopLoopHealthDetect();
        detectors.remove(detector.key());
    }


    public void startDetector(FineHealthDetails.Type key) {
        // Same precondition: an unregistered key gives null and the call throws.
        detectors.get(key).loopHealthDetect();
    }


    public void startAllDetector() {
        // HashMap key order is unspecified, so detectors start in no particular order.
        for (FineHealthDetails.Type key : detectors.keySet()) {
            FineHealthDetectorClient client = detectors.get(key);
            client.loopHealthDetect();
        }
    }


    public void stopAllDetector() {
        for (FineHealthDetails.Type key : detectors.keySet()) {
            FineHealthDetectorClient client = detectors.get(key);
            client.stopLoopHealthDetect();
        }
    }

    private <T> List<T> newList(T[] args) {
        List<T> list = new ArrayList<T>();
        Collections.addAll(list, args);
        return list;
    }

}
