package com.fr.script;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import javax.script.ScriptEngine;

/**
 * Creates JavaScript engines.
 */
public class ScriptFactory {

    /**
     * @return a new Nashorn engine
     */
    public static ScriptEngine newScriptEngine() {
        return new NashornScriptEngineFactory().getScriptEngine();
    }
}
