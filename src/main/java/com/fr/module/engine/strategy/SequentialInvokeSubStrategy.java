/*
 * Starts a module's activator before its sub-modules and stops it after them, logging the module
 * name at each end. startSub, stopSub and stopSelf are not declared here, so they come from the
 * base strategy.
 */
package com.fr.module.engine.strategy;

import com.fr.event.Listener;
import com.fr.event.Null;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.Module;

import java.util.List;

/**
 * Starts the activator first and then the sub-modules in order; stops them in reverse order and
 * the activator last.
 */
public class SequentialInvokeSubStrategy extends AbstractInvokeSubStrategy {

    @Override
    public void doStart(Activator activator, List<Module> subModuleList) {
        // An exception from the activator propagates, so neither the log line nor any sub-module
        // start runs.
        activator.start();
        FineLoggerFactory.getLogger().info("Module {} started.", activator.getModule().getName());
        for (Module module : subModuleList) {
            startSub(module);
        }
    }

    @Override
    public void stop(Activator activator, List<Module> subModuleList, Listener<Null> listener) {
        // Walks from the last index down, so the last sub-module added stops first; an empty list
        // goes straight to stopSelf.
        for (int i = subModuleList.size() - 1; i >= 0; i--) {
            stopSub(subModuleList.get(i));
        }
        stopSelf(activator, listener);
        FineLoggerFactory.getLogger().info("Module {} stopped.", activator.getModule().getName());
    }
}
