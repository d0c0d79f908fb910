package com.fr.jvm.util;

/**
 * Runs actions that must take effect only once in this JVM, such as loading a native agent.
 */
public class JvmAgentUtil {

    private static final Object LOCK = new Object();

    /**
     * Runs the action unless it reports that it has already run. All calls share one lock, so two
     * threads never run such actions at the same time.
     *
     * @param action the action
     */
    public static void runOnce(UniqueAction action) {
        synchronized (LOCK) {
            if (!action.hasRun()) {
                action.run();
            }
        }
    }

    /**
     * An action that can tell whether it has already taken effect.
     */
    public interface UniqueAction {

        boolean hasRun();

        void run();
    }
}
