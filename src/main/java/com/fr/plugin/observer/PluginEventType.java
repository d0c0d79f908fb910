package com.fr.plugin.observer;

import com.fr.event.Event;
import com.fr.plugin.ExtraClassManager;
import com.fr.plugin.context.PluginContext;

/**
 * What the plugin host fires as a plugin changes state; the payload is the plugin's context.
 */
public enum PluginEventType implements Event<PluginContext> {
    AfterRun,
    BeforeStop,
    AfterForbid,
    BeforeUnInstall,
    AfterActive,
    AfterInstall;

    static {
        // the running plugins are followed from the first plugin event on, whoever fires it
        ExtraClassManager.getInstance();
    }
}
