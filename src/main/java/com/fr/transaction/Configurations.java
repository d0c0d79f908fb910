package com.fr.transaction;

import com.fr.config.ConfigContext;
import com.fr.config.Configuration;
import com.fr.config.holder.ConfigStore;

/**
 * Runs changes of configurations as transactions.
 */
public class Configurations {

    /**
     * Runs the worker as one transaction over its targets, locked against other threads and other
     * nodes sharing the store. The targets are brought up to date with the store first. When the
     * worker returns, the targets and every other configuration whose holders it set are
     * persisted; when it throws, their values are loaded again from the store and the exception
     * goes on to the caller. An update run inside another joins it and is persisted when the
     * outer one ends.
     */
    public static void update(Worker worker) {
        boolean done = false;
        ConfigStore.begin();
        try {
            for (Class<? extends Configuration> target : worker.targets()) {
                ConfigStore.mark(ConfigContext.getConfigInstance(target));
            }
            worker.run();
            done = true;
        } finally {
            ConfigStore.end(done);
        }
    }
}
