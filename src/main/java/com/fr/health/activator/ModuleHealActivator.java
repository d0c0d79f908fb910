/*
 * Wires up module health tracking when the module starts. It builds the status aggregate, updater
 * and recorder chain plus the detector aggregate and clinic, registers both with
 * FineModuleHealthFactory, and subscribes the recorder to UPDATE_HEALTH events. stop hands all
 * shutdown to the factory.
 */
package com.fr.health.activator;

import com.fr.cluster.core.FineHealthDetails;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.health.assist.ModuleHealthCommand;
import com.fr.health.detector.DefaultHealthClinic;
import com.fr.health.detector.HealthDetectorAggregate;
import com.fr.health.factory.FineModuleHealthFactory;
import com.fr.health.recorder.DefaultHealthRecorder;
import com.fr.health.recorder.DefaultHealthStatusAggregate;
import com.fr.health.recorder.FineHealthRecorder;
import com.fr.health.recorder.ModuleHealthUpdater;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.stable.collections.combination.Pair;

/**
 * 模块监控器
 *
 */
public class ModuleHealActivator extends Activator {

    public void start() {
        try {
            DefaultHealthStatusAggregate aggregate = new DefaultHealthStatusAggregate();
            ModuleHealthUpdater updater = new ModuleHealthUpdater(aggregate);
            HealthDetectorAggregate detectorAggregate = new HealthDetectorAggregate();
            FineModuleHealthFactory.registerRecorder(new DefaultHealthRecorder(updater));
            FineModuleHealthFactory.registerClinic(new DefaultHealthClinic(detectorAggregate));
            // Reads the recorder back from the factory, so this must come after registerRecorder.
            // If any earlier step throws, the exception is only logged and no listener is
            // registered.
            registerListeners(FineModuleHealthFactory.getRecorder());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }


    private void registerListeners(final FineHealthRecorder recorder) {
        listenEvent(ModuleHealthCommand.UPDATE_HEALTH, new Listener<Pair<String, FineHealthDetails>>(){
            public void on(Event event, Pair<String, FineHealthDetails> param) {
                // The pair carries the reporting node's id first and its health details second.
                recorder.infoFreq(param.getFirst(), param.getSecond());
            }
        });
    }

    public void stop() {
        FineModuleHealthFactory.stop();
    }
}
