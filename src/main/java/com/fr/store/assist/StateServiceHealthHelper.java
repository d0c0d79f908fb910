package com.fr.store.assist;

/**
 * Keeps the crash flag: set when the configured state service could not be switched to.
 */
public class StateServiceHealthHelper {

    private static final StateServiceHealthHelper INSTANCE = new StateServiceHealthHelper();

    private volatile boolean crash;

    public static StateServiceHealthHelper getInstance() {
        return INSTANCE;
    }

    public boolean isCrash() {
        return crash;
    }

    public void setCrash(boolean crash) {
        this.crash = crash;
    }
}
