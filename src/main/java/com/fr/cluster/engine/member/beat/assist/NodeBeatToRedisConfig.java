/*
 * Holds the three heartbeat timings, in milliseconds, as configuration entries with defaults: a
 * 40000 ms timeout, 8000 ms between beats and 6000 ms between expiry checks. The single instance
 * is obtained from ConfigContext on first use and then cached.
 */
package com.fr.cluster.engine.member.beat.assist;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Config for setting up node beat interval
 */
public class NodeBeatToRedisConfig extends DefaultConfiguration {
    
    private static NodeBeatToRedisConfig instance = null;

    // 从上次的心跳开始计时，timeout毫秒后还没心跳过来，踢出去
    private Conf<Integer> timeout = Holders.simple(40000);
    // 每隔beatInterval毫秒发送一次心跳，默认8s
    private Conf<Integer> beatInterval = Holders.simple(8000);
    // 每隔checkInterval毫秒检查一次节点，默认6s
    private Conf<Integer> checkInterval = Holders.simple(6000);


    public static NodeBeatToRedisConfig getInstance() {
        // Fetched from ConfigContext on the first call only; later calls return the cached object.
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(NodeBeatToRedisConfig.class);
        }
        return instance;
    }

    public Integer getTimeout() {
        return timeout.get();
    }

    public void setTimeout(Integer timeout) {
        this.timeout.set(timeout);
    }

    public Integer getBeatInterval() {
        return beatInterval.get();
    }

    public void setBeatInterval(Integer beatInterval) {
        this.beatInterval.set(beatInterval);
    }

    public Integer getCheckInterval() {
        return checkInterval.get();
    }

    public void setCheckInterval(Integer checkInterval) {
        this.checkInterval.set(checkInterval);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Each Conf holder is cloned so that the copy gets its own holders instead of sharing this
        // instance's.
        NodeBeatToRedisConfig copy = (NodeBeatToRedisConfig)super.clone();
        copy.timeout = timeout.clone();
        copy.beatInterval = beatInterval.clone();
        copy.checkInterval = checkInterval.clone();
        return copy;
    }
}
