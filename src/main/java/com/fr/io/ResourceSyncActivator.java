/*
 * Module activator that builds the resource cache and sync components on start, tears them down on
 * stop, and rebuilds them around repository switches. start creates a single-thread executor, runs
 * the first build, and only then registers listeners; stop reverses that order. Builds run on the
 * executor under a cluster-wide lock. The starting thread waits for the build unless the
 * repository is shared. Node-join and merge-view events request a bootstrap sync once this node's
 * build has completed, depending on which node is the calibration node.
 */
package com.fr.io;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterMergeView;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.event.ClusterViewEvent;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.entry.ClusterTicketKey;
import com.fr.cluster.lock.ClusterLock;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.io.base.layer.ComponentsLauncher;
import com.fr.io.base.listener.BaseRepositoryEventListener;
import com.fr.io.base.listener.RepositoryEventListener;
import com.fr.io.base.rpc.AssistTicket;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.sync.cluster.ResourceSyncHelper;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.extension.Prepare;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceSyncActivator extends Activator implements Prepare {

    private ExecutorService service;

    private final RepositoryEventListener repoSwitchListener = new BaseRepositoryEventListener() {

        // Captured before a switch so that afterSwitched can tell whether the repository went from
        // shared to local.
        private boolean fromShared = false;

        @Override
        public void beforeSwitched() {
            this.fromShared = ResourceModuleContext.getConfig().isRepoShared();
            // Components are destroyed here and rebuilt in afterSwitched against the new
            // repository configuration.
            ResourceSyncActivator.this.stopInternal();
        }

        @Override
        public void afterSwitched() {
            if (switchFromSharedToLocal()) {
                FineLoggerFactory.getLogger().warn("Switched from cluster shared repo to local, please restart cluster.");
            }
            ResourceSyncActivator.this.startInternal();
        }

        private boolean switchFromSharedToLocal() {
            return this.fromShared && !ResourceModuleContext.getConfig().isRepoShared();
        }
    };

    private final Listener<ClusterMergeView> mergeViewListener = new Listener<ClusterMergeView>() {
        @Override
        public void on(Event event, ClusterMergeView param) {
            // After a view merge, each node other than the calibration node asks for a bootstrap
            // sync, provided its own build has finished.
            if (!ResourceSyncConfig.getInstance().getCalibrationNode().equals(MachineMarker.currentID())
                    && SyncModuleContext.isBuildCompleted()) {
                ResourceSyncHelper.reqBootstrapSync();
            }
        }
    };

    private final Listener<ClusterNode> nodeJoinListener = new Listener<ClusterNode>() {
        @Override
        public void on(Event event, ClusterNode param) {
            // When the joining node is the calibration node, this node requests a bootstrap sync
            // if its build has completed.
            if (ResourceSyncConfig.getInstance().getCalibrationNode().equals(param.getID())
                    && SyncModuleContext.isBuildCompleted()) {
                ResourceSyncHelper.reqBootstrapSync();
            }
        }
    };

    @Override
    public void start() {
        // A single thread makes builds queued by repository switches run one after another.
        this.service = Executors.newSingleThreadExecutor(new NamedThreadFactory(ResourceSyncActivator.class.getSimpleName()));
        startInternal();
        startListenEvents();
    }

    @Override
    public void stop() {
        // Listeners are removed first, so a cluster event or repository switch cannot reach
        // components that are being destroyed.
        stopListenEvents();
        stopInternal();
        // shutdownNow interrupts a build still running in the background, such as one started
        // while the repository was shared.
        service.shutdownNow();
        ComponentsLauncher.terminate();
    }

    @Override
    public void prepare() {
        // Contributes the assist ticket under the cluster ticket key.
        addMutable(ClusterTicketKey.KEY, new ClusterTicket[]{AssistTicket.getInstance()});
    }

    private void startInternal() {

        // The count is one. It is released at once for a shared repository, or by the background
        // task when the build ends, so await returns in both cases.
        final CountDownLatch completion = new CountDownLatch(1);

        if (ResourceModuleContext.getConfig().isRepoShared()) {
            // 共享仓库时不等待构建完成，组件在后台构建，仅提示
            FineLoggerFactory.getLogger().info("Cache or Sync-mechanism will be built at background.");
            completion.countDown();
        }

        service.submit(new Runnable() {
            @Override
            public void run() {
                // A cluster-wide lock on this class lets only one node build at a time. A failed
                // build is logged, and the finally block releases the waiter.
                ClusterLock lock = ClusterBridge.getLockFactory().get(ResourceSyncActivator.class);
                try {
                    lock.lock();
                    SyncModuleContext.build();
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                } finally {
                    lock.unlock();
                    completion.countDown();
                }
            }
        });

        // If interrupted, the error is logged and the method returns while the build goes on in
        // the executor.
        try {
            completion.await();
        } catch (InterruptedException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    private void stopInternal() {
        SyncModuleContext.destroy();
    }

    private void startListenEvents() {
        ResourceModuleContext.addListener(repoSwitchListener);
        listenEvent(ClusterViewEvent.NODE_JOINED, nodeJoinListener);
        listenEvent(ClusterViewEvent.MERGE_VIEW, mergeViewListener);
    }

    private void stopListenEvents() {
        EventDispatcher.stopListen(nodeJoinListener);
        EventDispatcher.stopListen(mergeViewListener);
        ResourceModuleContext.removeListener(repoSwitchListener);
    }
}
