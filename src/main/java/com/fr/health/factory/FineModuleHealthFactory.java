/*
 * Holds one process-wide health recorder and one health clinic in static fields, so callers can
 * reach them without passing references around. Registering null is ignored. The getters throw
 * NullPointerException until something has been registered. stop shuts down the clinic before the
 * recorder and then clears both, so any later get fails until the parts are registered again.
 */
package com.fr.health.factory;

import com.fr.health.detector.FineHealthClinic;
import com.fr.health.recorder.FineHealthRecorder;

public class FineModuleHealthFactory {

    private static FineHealthRecorder recorder = null;
    private static FineHealthClinic clinic = null;

    public static void registerRecorder(FineHealthRecorder recorder) {
        if (null != recorder) {
            FineModuleHealthFactory.recorder = recorder;
        }
    }

    public static void registerClinic(FineHealthClinic clinic) {
        if (null != clinic) {
            FineModuleHealthFactory.clinic = clinic;
        }
    }

    public static FineHealthRecorder getRecorder() {
        if (null == recorder) {
            throw new NullPointerException("fine module health recorder is null");
        }
        return recorder;
    }

    public static FineHealthClinic getClinic() {
        if (null == clinic) {
            throw new NullPointerException("fine module health clinic is null");
        }
        return clinic;
    }

    public static void stop() {
        if (null != clinic) {
            clinic.stop();
        }
        if (null != recorder) {
            recorder.stop();
        }
        clinic = null;
        recorder = null;
    }
}
