package com.fr.health.detector;

/**
 * Registers the health detectors and starts and stops them.
 */
public interface FineHealthClinic {

    void registerActiveDetector(FineHealthDetectorClient detector);

    void registerActiveDetector(FineHealthDetectorClient detector, boolean enable);

    void startAllDetectors();

    void stop();

    void unRegisterActiveDetector(FineHealthDetectorClient detector);
}
