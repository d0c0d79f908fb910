/*
 * Front end for managing health detectors. Register, unregister, start and stop calls are passed
 * to the HealthDetectorAggregate given at construction, and each registration also writes an
 * initial HEALTH entry to the factory's recorder.
 */
package com.fr.health.detector;

import com.fr.cluster.core.FineHealthDetails;
import com.fr.health.assist.ModuleHealthConstant;
import com.fr.health.factory.FineModuleHealthFactory;

/**
 * 默认健康管理入口
 *
 */
public class DefaultHealthClinic implements FineHealthClinic {

    private HealthDetectorAggregate aggregate;

    public DefaultHealthClinic(HealthDetectorAggregate aggregate) {
        this.aggregate = aggregate;
    }

    /**
     * Registers the detector and, unless it is blacklisted, starts it at once.
     */
    public void registerActiveDetector(FineHealthDetectorClient detector) {
        registerActiveDetector(detector, true);
    }



    public void registerActiveDetector(FineHealthDetectorClient detector, boolean enable) {
        if (detector == null) {
            return;
        }
        aggregate.registerActiveDetector(detector, enable);
        // The initial "module initing" record is written even when the detector is blacklisted or
        // enable is false.
        initDetectorDefaultResult(detector);
    }


    private void initDetectorDefaultResult(FineHealthDetectorClient detector) {
        FineModuleHealthFactory.getRecorder().updateHealthInfo(detector.key(),
                FineHealthDetails.Level.HEALTH,
                ModuleHealthConstant.INIT_HEALTH_INFO, FineHealthDetails.Priority.ATTENTION);
    }


    public void startAllDetectors() {
        aggregate.startAllDetector();
    }

    public void stop() {
        aggregate.stopAllDetector();
    }


    /**
     * Only removes and stops the detector; the record written at registration stays in the
     * recorder.
     */
    public void unRegisterActiveDetector(FineHealthDetectorClient detector) {
        if (detector == null) {
            return;
        }
        aggregate.unRegisterDetector(detector);
    }


}
