/*
 * Holds the sync settings as config holders that the config framework keeps under each field's
 * identifier. The defaults are a 5000 ms send timeout, a 1000 ms retry interval, 3 retries, 4 send
 * threads, a 1000 ms check interval and an empty calibration node id. getInstance fetches the
 * instance from ConfigContext once and keeps it in a static field, and each getter reads its
 * holder on every call.
 */
package com.fr.io.sync.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Settings of the resource sync, shared by the nodes. Times are in milliseconds.
 */
public class ResourceSyncConfig extends DefaultConfiguration {

    /**
     * Null until the first getInstance call, and afterwards the object that ConfigContext
     * returned.
     */
    private static ResourceSyncConfig instance = null;

    // 校准节点 id，为空时由第一个构建的节点担任
    @Identifier("calibrationNode")
    private Conf<String> calibrationNode = Holders.simple("");
    // 等待确认的时间，超时后重发
    @Identifier("sendTimeout")
    private Conf<Long> sendTimeout = Holders.simple(5000L);
    // 重发前的等待时间
    @Identifier("retryInterval")
    private Conf<Long> retryInterval = Holders.simple(1000L);
    // 重发次数
    @Identifier("retryCount")
    private Conf<Integer> retryCount = Holders.simple(3);
    // 发送线程数
    @Identifier("sendPoolSize")
    private Conf<Integer> sendPoolSize = Holders.simple(4);
    // 检查发送结果的间隔
    @Identifier("sendingCheckInterval")
    private Conf<Long> sendingCheckInterval = Holders.simple(1000L);

    public static ResourceSyncConfig getInstance() {
        // Only the first call asks ConfigContext; every later call returns the cached object.
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ResourceSyncConfig.class);
        }
        return instance;
    }

    public String getCalibrationNode() {
        return calibrationNode.get();
    }

    public void setCalibrationNode(String calibrationNode) {
        this.calibrationNode.set(calibrationNode);
    }

    public long getSendTimeout() {
        // The holder's Long is unboxed into a long, so a null in the holder throws
        // NullPointerException here; the same holds for the other numeric getters.
        return sendTimeout.get();
    }

    public void setSendTimeout(long sendTimeout) {
        this.sendTimeout.set(sendTimeout);
    }

    public long getRetryInterval() {
        return retryInterval.get();
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval.set(retryInterval);
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    public void setRetryCount(int retryCount) {
        this.retryCount.set(retryCount);
    }

    public int getSendPoolSize() {
        return sendPoolSize.get();
    }

    public long getSendingCheckInterval() {
        return sendingCheckInterval.get();
    }

    public void setSendingCheckInterval(long sendingCheckInterval) {
        this.sendingCheckInterval.set(sendingCheckInterval);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the fields shallowly, so each holder is cloned below. Without that,
        // the copy and the original would share holders, and a set on one would change the other.
        ResourceSyncConfig copy = (ResourceSyncConfig) super.clone();
        copy.calibrationNode = calibrationNode.clone();
        copy.sendTimeout = sendTimeout.clone();
        copy.retryInterval = retryInterval.clone();
        copy.retryCount = retryCount.clone();
        copy.sendPoolSize = sendPoolSize.clone();
        copy.sendingCheckInterval = sendingCheckInterval.clone();
        return copy;
    }
}
