/*
 * Persisted configuration holding the blacklist of detector type names, read through an instance
 * fetched lazily from ConfigContext. HealthDetectorAggregate skips starting any detector whose
 * type name is listed here.
 */
package com.fr.health.assist;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.ColConf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 模块监控器配置类
 *
 */
public class ModuleHealthDetectorConfig extends DefaultConfiguration {

    private static ModuleHealthDetectorConfig instance = null;

    @Identifier("blacklist")
    private ColConf<Collection<String>> blacklist = Holders.collection(newList(new String[0]), String.class);

    public static ModuleHealthDetectorConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ModuleHealthDetectorConfig.class);
        }
        return instance;
    }

    private <T> List<T> newList(T[] args) {
        List<T> list = new ArrayList<T>();
        Collections.addAll(list, args);
        return list;
    }

    public String[] getBlacklist() {
        return blacklist.get().toArray(new String[0]);
    }

    public void setBlacklist(String... disabledDetectors) {
        // Arrays.asList wraps the varargs array as a fixed-size list before it is stored.
        this.blacklist.set(Arrays.asList(disabledDetectors));
    }

    @Override
    public ModuleHealthDetectorConfig clone() throws CloneNotSupportedException {
        ModuleHealthDetectorConfig clone = (ModuleHealthDetectorConfig) super.clone();
        // Clones the holder too, so the copy does not share blacklist state with this instance.
        clone.blacklist = blacklist.clone();
        return clone;
    }
}
