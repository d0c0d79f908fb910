package com.fr.module.engine.strategy;

import com.fr.event.Listener;
import com.fr.event.Null;
import com.fr.module.Activator;
import com.fr.module.Module;

import java.util.List;

/**
 * How a module starts and stops its activator together with its sub-modules.
 */
public interface InvokeSubStrategy {

    void start(Activator activator, List<Module> subModuleList);

    /**
     * The listener is told once the activator itself has stopped.
     */
    void stop(Activator activator, List<Module> subModuleList, Listener<Null> listener);
}
