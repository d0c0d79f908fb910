/*
 * Runs the two periodic heartbeat jobs, each on its own single-thread scheduler. One job beats for
 * the current node through NodeBeatHelper.userBeat. The other scans every beat entry and deletes
 * the records of nodes whose entry is missing, overdue or not a BeatKeeperItem. stop shuts both
 * schedulers down and drops the table reference, so no job runs again until start is called.
 */
package com.fr.cluster.engine.member.beat;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.engine.member.beat.assist.NodeBeatToRedisConfig;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.store.StateHubManager;
import com.fr.store.StateHubService;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class used to watching node expire,if the heartbeat time of a node has timed out,it should be clean.
 */
public class NodeExpiredWatcher {
    private static NodeExpiredWatcher instance = new NodeExpiredWatcher();
    /**
     * Initial delay in milliseconds: the beat starts after 2000 ms and the expiry scan after 4000
     * ms, so the first beat is in place before any scan.
     */
    private static final int DELAY = 2000;
    //节点心跳表
    private StateHubService nodeBeatTable;

    //心跳过期线程
    private ScheduledExecutorService nodeExpiredScheduler;
    //心跳维持线程
    private ScheduledExecutorService nodeBeatScheduler;

    private NodeExpiredWatcher() {

    }

    public static NodeExpiredWatcher getInstance() {
        return instance;
    }

    public void start() {
        startBeat();
        startWatchOver();
    }

    private void startBeat() {
        nodeBeatScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("nodeBeatScheduler"));
        // Fixed-rate schedule whose period comes from config (8000 ms by default). userBeat
        // catches its own exceptions, which matters here because an exception escaping a scheduled
        // task cancels all of its later runs.
        nodeBeatScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                NodeBeatHelper.getInstance().userBeat(ClusterBridge.getView().getCurrent());
            }
        }, DELAY, NodeBeatToRedisConfig.getInstance().getBeatInterval(), TimeUnit.MILLISECONDS);
    }


    /**
     * 开始监视超时的节点的心跳
     */
    private void startWatchOver() {
        // The table service is fetched once here and reused by every scan.
        nodeBeatTable = StateHubManager.applyForService(NodeBeatConstants.NODE_BEAT_TABLE);
        nodeExpiredScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("nodeExpiredScheduler"));
        nodeExpiredScheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                //提取集群节点的心跳信息
                try {
                    // Lists every ID beating under the shared alias, then checks each entry in its
                    // own try block so that one bad entry does not stop the others.
                    Set<String> clusterNodes = nodeBeatTable.keysOfSameAlias(NodeBeatConstants.NODE_BEAT_TABLE_ALIAS);
                    for (String node : clusterNodes) {
                        try {
                            BeatKeeperItem beatKeeperItem = (BeatKeeperItem) nodeBeatTable.get(node);
                            // An ID that is listed under the alias but has no stored item is
                            // treated as expired, and its records are removed.
                            if (beatKeeperItem == null) {
                                cancelBeat(node);
                                continue;
                            }
                            boolean overdue = beatKeeperItem.isOverdue();
                            if (overdue) {
                                cancelBeat(node);
                            }
                        } catch (ClassCastException e1) {
                            // An entry that is not a BeatKeeperItem is treated as dirty data, and
                            // both of its records are deleted.
                            cancelBeat(node);
                            FineLoggerFactory.getLogger().info("Clean dirty data of node heartbeat: {}.", node);
                        } catch (Exception e2) {
                            FineLoggerFactory.getLogger().error(e2.getMessage(), e2);
                        }

                    }
                } catch (Exception e) {
                    // Catching here keeps the scheduled scan alive; an escaping exception would
                    // cancel all later runs.
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
            }
        }, DELAY * 2, NodeBeatToRedisConfig.getInstance().getCheckInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * 删除一个过期节点,更新redis中记录
     */
    private void cancelBeat(String node) {
        // Deletes both the beat entry and the status snapshot for the node.
        NodeBeatHelper.getInstance().delete(node);
    }

    /**
     * 停止心跳与心跳超时检查
     */
    public void stop() {
        // shutdown lets a run already in progress finish but starts no new runs.
        nodeBeatTable = null;
        if (nodeExpiredScheduler != null) {
            nodeExpiredScheduler.shutdown();
        }
        if (nodeBeatScheduler != null) {
            nodeBeatScheduler.shutdown();
        }
    }
}
