/*
 * Sends serialized SyncMessage objects over a JGroups channel to the other cluster nodes, either
 * untracked through send or tracked through sendWithFuture. A tracked send runs a SendTask on the
 * sender pool, which registers a SyncEntity under the message key in sendingSyncEntities and then
 * sends to each address, while confirmReceived marks addresses as acknowledgements arrive. One
 * scheduled SendingChecker scans that map at a fixed interval, dropping finished entities and
 * resending to unconfirmed addresses on timeout until retries run out. Callers wait on the
 * entity's monitor through SyncFuture, which confirm and the checker wake with notifyAll; close
 * shuts the channel and both executors.
 */
package com.fr.io.sync.cluster;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.io.base.msg.FsyncMessagePublisher;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * 目前failover 是经过一定的时间没有收到确认消息就会进行一次重发,失败时没有告知原因也没有其他更优的机制去解决.
 */
public class ResourceSyncCluster {

    /**
     * Only the initial capacity of the map; it grows past this as needed.
     */
    private static final int SENDING_ENTITY_INIT_SIZE = 500;

    private final JChannel jChannel;

    /*
     * 正在发送中的消息，key 为消息 key，value sync entity对象，
     */
    private final Map<String, SyncEntity> sendingSyncEntities = new ConcurrentHashMap<String, SyncEntity>(SENDING_ENTITY_INIT_SIZE);
    /**
     * 执行发送任务的执行池
     */
    private final ExecutorService sendPool;
    /**
     * 执行检测发送是否成功的计划检测任务
     */
    private final ScheduledExecutorService scheduler;

    ResourceSyncCluster(JChannel jChannel) {
        this.jChannel = jChannel;
        // Pool size is read from config once, at construction.
        this.sendPool = Executors.newFixedThreadPool(ResourceSyncConfig.getInstance().getSendPoolSize(),
                new NamedThreadFactory("ResourceSyncCluster_Sender"));
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("ResourceSyncCluster_Checker"));
        init();
    }

    private void init() {
        // 启动定时任务
        scheduler.scheduleAtFixedRate(new SendingChecker(), 0, ResourceSyncConfig.getInstance().getSendingCheckInterval(), TimeUnit.MILLISECONDS);
    }

    final Future<Boolean> sendWithFuture(Address[] addresses, SyncMessage syncMessage) {
        // Null means every node in the cluster view except this one.
        if (addresses == null) {
            // 默认全部同步
            addresses = getDestinations();
        }
        // With no destinations the caller gets a future that is already done and reports true, so
        // "no siblings" counts as success.
        if (addresses.length == 0) {
            FineLoggerFactory.getLogger().debug("No siblings to sync future for {}", syncMessage);
            return new NoneFuture();
        }

        return replicate(addresses, syncMessage);
    }

    private Future<Boolean> replicate(Address[] addresses, SyncMessage syncMessage) {

        try {
            Future<SyncEntity> result = sendPool.submit(new SendTask(addresses, syncMessage));
            // result.get() blocks the caller until the task has registered the entity and sent to
            // each address; the returned future then waits only for confirmations. Any failure,
            // including interruption, surfaces as a RuntimeException.
            return new SyncFuture(result.get());
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * 管理同步
     */
    public final void send(Address[] addresses, SyncMessage syncMessage) {
        // Untracked path: no entity is registered, so there is no confirmation, timeout or retry,
        // and addresses outside the view are only logged.
        if (syncMessage == null) {
            FineLoggerFactory.getLogger().error("syncMessage should not be null.");
            return;
        }
        if (addresses == null) {
            // 默认全部同步
            addresses = getDestinations();
        }
        if (addresses.length == 0) {
            FineLoggerFactory.getLogger().info("No siblings to sync for {}", syncMessage);
            return;
        }

        for (Address address : addresses) {
            if (validAddress(address)) {
                sendMsgTo(address, syncMessage);
            } else {
                FineLoggerFactory.getLogger().error("{} is not at current view", address);
            }
        }
    }

    private void sendMsgTo(Address address, SyncMessage syncMessage) {
        try {
            // The whole SyncMessage is serialized with Util.objectToByteBuffer, so it must be
            // serializable; a failure is logged per address and the remaining addresses are still
            // tried.
            Message message = new Message(address, jChannel.getAddress(), Util.objectToByteBuffer(syncMessage));
            jChannel.send(message);
            FineLoggerFactory.getLogger().debug("{} is send to {}", syncMessage, address);
        } catch (Exception exception) {
            FineLoggerFactory.getLogger().error(exception.getMessage(), exception);
        }
    }

    /**
     * 接收端收到了消息确认.
     *
     * @param syncMessage 确认消息
     */
    void confirmReceived(SyncMessage syncMessage, Address address) {
        // A confirmation for a key no longer tracked, because the entity finished, gave up or was
        // cleared, is ignored.
        SyncEntity entity = sendingSyncEntities.get(syncMessage.getKey());
        if (entity != null) {
            entity.confirm(address);
        }
    }

    private boolean validAddress(Address address) {
        // Membership is checked against the channel's current view, not the cluster view used by
        // getDestinations.
        return jChannel.getView().containsMember(address);
    }

    private Address[] getDestinations() {
        List<ClusterNode> clusterNodes = ClusterBridge.getView().listNodes(new Filter<ClusterNode>() {
            @Override
            public boolean accept(ClusterNode clusterNode) {
                // Excludes this node by equals against the current node, so a message never goes
                // to itself.
                return !clusterNode.equals(ClusterBridge.getView().getCurrent());
            }
        });

        List<Address> result = new ArrayList<Address>();
        for (ClusterNode clusterNode : clusterNodes) {
            // Each cluster node is mapped to the matching member address of the channel view.
            result.add(ClusterEngineUtils.transformAddress(clusterNode, jChannel.getView().getMembers()));
        }
        return result.toArray(new Address[0]);
    }

    public void close() {
        // Entities are cleared without notifyAll, so a waiting SyncFuture returns false only when
        // its own deadline passes.
        this.jChannel.close();
        this.sendPool.shutdown();
        this.scheduler.shutdown();
        this.sendingSyncEntities.clear();
    }

    /**
     * 检测消息是否被收到的地址，即是否被对应的地址确认了
     */
    private static class ReceivedCheckList {
        private final Address[] dest;
        /**
         * Maps each destination to whether it has confirmed; null addresses are skipped and
         * duplicates collapse into one entry.
         */
        private final Map<Address, Boolean> checkMap = new ConcurrentHashMap<Address, Boolean>();

        ReceivedCheckList(Address[] dest) {
            this.dest = dest;
            init();
        }

        void init() {
            if (ArrayUtils.isNotEmpty(dest)) {
                for (Address address : dest) {
                    if (address != null) {
                        checkMap.put(address, false);
                    }
                }
            }
        }

        /**
         * 确认收到消息
         *
         * @param address 节点地址
         */
        void check(Address address) {
            // Addresses not in the original list are ignored, so a stray confirmation cannot
            // complete a send.
            if (address != null && checkMap.containsKey(address) && !checkMap.get(address)) {
                checkMap.put(address, true);
            }
        }

        /**
         * An empty map counts as fully checked, e.g. when every destination was null.
         */
        boolean allChecked() {
            boolean allChecked = true;
            for (Boolean aBoolean : checkMap.values()) {
                allChecked &= aBoolean;
            }
            return allChecked;
        }

        /**
         * Collected into a set, so the order of the original addresses is not kept.
         */
        Address[] getUnchecked() {
            Set<Address> addressSet = new HashSet<Address>();
            for (Map.Entry<Address, Boolean> entry : checkMap.entrySet()) {
                if (!entry.getValue()) {
                    addressSet.add(entry.getKey());
                }
            }
            return addressSet.toArray(new Address[0]);
        }

        void reset() {
            for (Map.Entry<Address, Boolean> entry : checkMap.entrySet()) {
                entry.setValue(false);
            }
        }

    }

    /**
     * Future view of one SyncEntity; cancellation is not supported and both cancel methods throw.
     */
    private static class SyncFuture implements Future<Boolean> {
        /**
         * 获取同步结果的默认等待时间
         */
        private static final long SYNC_RETRY_TIMEOUT = 60 * 1000;

        private final SyncEntity syncEntity;

        SyncFuture(SyncEntity syncEntity) {
            this.syncEntity = syncEntity;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCancelled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDone() {
            return syncEntity.done();
        }

        @Override
        public Boolean get() throws InterruptedException, ExecutionException {
            try {
                return get(SYNC_RETRY_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // 永远达不到
                return false;
            }
        }

        @Override
        public Boolean get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The deadline is tested on each wake-up, and wait() ends by the deadline at the latest,
            // also for an entity that nothing tracks any more. notifyAll from confirm() or from
            // SendingChecker wakes it sooner when an entity finishes or runs out of retries.
            long start = System.currentTimeMillis();
            // This method itself never throws TimeoutException: reaching the deadline returns
            // false.
            long time = unit.toMillis(timeout);
            while (true) {
                synchronized (syncEntity) {
                    // Checks run in a fixed order under the entity lock: deadline first, then
                    // exhausted retries, then completion, so an entity found finished after the
                    // deadline still yields false.
                    if (System.currentTimeMillis() - start > time) {
                        FineLoggerFactory.getLogger().error("Timeout to retrieve sync result of {}.", syncEntity.getMessage());
                        return false;
                    }

                    if (syncEntity.timeout() && !syncEntity.shouldRetry()) {
                        FineLoggerFactory.getLogger().error("Timeout to retrieve sync result of {} after retried.", syncEntity.getMessage());
                        // Besides logging, a failed sync raises an alert carrying this machine's
                        // id.
                        FsyncMessagePublisher.getInstance().alertException("Fine-Core_Resource_sync_failed", MachineMarker.currentID());
                        return false;
                    }

                    if (!syncEntity.done()) {
                        // wait releases the monitor so confirm and the checker can take it; the
                        // floor of 1 ms avoids wait(0), which would wait without limit, e.g. with
                        // time 60000 and exactly 60000 ms elapsed the wait is 1 ms.
                        syncEntity.wait(Math.max(1, time - (System.currentTimeMillis() - start)));
                    } else {
                        String successMsg;
                        // A support request only changes the wording of the success log.
                        if (syncEntity.getMessage().getEvent() == SyncMessage.SUPPORT_REQUEST) {
                            successMsg = "Support request {} success.";
                        } else {
                            successMsg = "Sync {} to cluster success.";
                        }

                        FineLoggerFactory.getLogger().info(successMsg,syncEntity.getMessage());
                        return true;
                    }
                }

            }
        }
    }

    /**
     * Returned when there is nothing to send: always done and always true, and cancel is a no-op.
     */
    private static class NoneFuture implements Future<Boolean> {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Boolean get() throws InterruptedException, ExecutionException {
            return true;
        }

        @Override
        public Boolean get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return true;
        }
    }

    /**
     * 同步实体，维护一个资源同步操作期间的认证结果
     */
    private static class SyncEntity implements Serializable {
        private static final long serialVersionUID = -3336965425459265677L;

        /**
         * These config values are read once per entity at creation, so a config change affects
         * only later sends.
         */
        private final long sendTimeout = ResourceSyncConfig.getInstance().getSendTimeout();
        private final long retryInterval = ResourceSyncConfig.getInstance().getRetryInterval();
        private final ReceivedCheckList checkList;
        /**
         * Decremented under the entity lock in retry; e.g. a count of 3 allows three resends
         * before shouldRetry turns false.
         */
        private volatile int retryCount = ResourceSyncConfig.getInstance().getRetryCount();
        /**
         * Reset on each retry, so timeout measures from the latest resend rather than the first
         * send.
         */
        private volatile long start;

        private final SyncMessage message;

        SyncEntity(Address[] addresses, SyncMessage syncMessage) {
            this.checkList = new ReceivedCheckList(addresses);
            this.start = System.currentTimeMillis();

            this.message = syncMessage;
        }

        void confirm(Address address) {
            // The entity's own monitor is the one SyncFuture waits on, so notifyAll here reaches
            // those waiters.
            synchronized (this) {
                checkList.check(address);
                if (done()) {
                    notifyAll();
                }
            }
        }

        boolean done() {
            synchronized (this) {
                return checkList.allChecked();
            }
        }


        /**
         * The sleep holds the entity lock, so confirmations and waiters on this entity block for
         * retryInterval, and because the checker thread calls it, other entities wait their turn
         * in that scan too. Only the send time is reset; confirmations already received are kept,
         * so just the still-unconfirmed addresses come back.
         */
        Address[] retry() {
            synchronized (this) {
                FineLoggerFactory.getLogger().info("{}ms later send will retry.", retryInterval);
                Util.sleep(retryInterval);
                reset();
                retryCount--;
                return checkList.getUnchecked();
            }
        }

        boolean shouldRetry() {
            return retryCount > 0;
        }

        boolean started() {
            return start >= System.currentTimeMillis();
        }

        /**
         * @return 是否未完成且已超时
         */
        boolean timeout() {
            synchronized (this) {
                // A finished entity never times out; e.g. with sendTimeout 5000 and start at t=0,
                // an unfinished entity checked at t=5001 reports true.
                return !done() && System.currentTimeMillis() - start > sendTimeout;
            }
        }

        private void reset() {
            synchronized (this) {
                start = System.currentTimeMillis();
            }
        }

        public SyncMessage getMessage() {
            return message;
        }
    }

    private class SendingChecker implements Runnable {
        @Override
        public void run() {
            // ConcurrentHashMap iteration tolerates SendTask adding entries during the scan, and
            // iterator.remove deletes from the map itself.
            Iterator<Map.Entry<String, SyncEntity>> iterator = ResourceSyncCluster.this.sendingSyncEntities.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, SyncEntity> entry = iterator.next();
                SyncEntity entity = entry.getValue();

                // Holding the entity lock keeps confirm and SyncFuture from interleaving with the
                // done and timeout checks.
                synchronized (entity) {
                    if (entity.done()) {
                        //成功
                        entity.notifyAll();
                        iterator.remove();
                    }

                    // A finished entity was already removed above and cannot time out, so this
                    // branch sees only unfinished ones.
                    if (entity.timeout()) {
                        if (entity.shouldRetry()) {
                            //重发并且重置发送时间
                            FineLoggerFactory.getLogger().info("Sync {} timeout, retrying...", entity.getMessage());
                            // Resends go through plain send(). Addresses that have left the view
                            // count as confirmed, as on the first send. The same entity keeps
                            // collecting confirmations.
                            Address[] unchecked = entity.retry();
                            for (Address address : unchecked) {
                                if (!validAddress(address)) {
                                    entity.confirm(address);
                                }
                            }
                            // Called while still holding the entity lock; send checks the view
                            // again and logs addresses already confirmed above. If those
                            // confirmations completed the entity, the next scan removes it.
                            ResourceSyncCluster.this.send(unchecked, entity.getMessage());
                        } else {
                            // Waking waiters lets SyncFuture see the timeout with no retries left
                            // and return false after alerting.
                            entity.notifyAll();
                            //重试几次结束了
                            iterator.remove();
                            FineLoggerFactory.getLogger().error("Send {} failed after retried.", entity.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on sendPool; its result is the entity that SyncFuture waits on.
     */
    private class SendTask implements Callable<SyncEntity> {
        final Address[] addresses;
        final SyncMessage syncMessage;

        SendTask(Address[] addresses, SyncMessage syncMessage) {
            this.addresses = addresses;
            this.syncMessage = syncMessage;
        }

        @Override
        public SyncEntity call() throws Exception {
            SyncEntity entity = new SyncEntity(addresses, syncMessage);
            // Registered before any message goes out, so a confirmation arriving quickly already
            // finds the entity.
            ResourceSyncCluster.this.sendingSyncEntities.put(syncMessage.getKey(), entity);
            for (Address address : addresses) {
                if (validAddress(address)) {
                    sendMsgTo(address, syncMessage);
                } else {
                    // Addresses outside the view are counted as confirmed so they cannot block
                    // completion; if none is valid the entity is done at once and the next scan
                    // removes it.
                    entity.confirm(address);
                    FineLoggerFactory.getLogger().error("{} is not at current view, ignored.", address);
                }
            }

            return entity;
        }
    }
}
