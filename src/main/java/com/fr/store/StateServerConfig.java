package com.fr.store;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Which state service the node uses: "standalone", "redis", "redis_cluster" or a plugin's type.
 * Share mode is on while the service is shared by the nodes of a cluster.
 */
public class StateServerConfig extends DefaultConfiguration {

    private Conf<String> type = Holders.simple("standalone");
    private Conf<Boolean> shareMode = Holders.simple(false);

    public static StateServerConfig getInstance() {
        return ConfigContext.getConfigInstance(StateServerConfig.class);
    }

    public String getType() {
        return type.get();
    }

    public void setType(String type) {
        this.type.set(type);
    }

    public boolean isShareMode() {
        return shareMode.get();
    }

    public void setShareMode(boolean shareMode) {
        this.shareMode.set(shareMode);
    }
}
