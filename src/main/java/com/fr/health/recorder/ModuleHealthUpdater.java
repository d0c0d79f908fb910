/*
 * Builds health detail objects from a module's status, fires each one as an UPDATE_HEALTH event
 * tagged with the current node id, and then stores it in the shared aggregate. The three-argument
 * update sets priority to ATTENTION. In a cluster the node id comes from the cluster status
 * helper. Otherwise MachineMarker's currentID is called by reflection, looked up by class and
 * method name.
 */
package com.fr.health.recorder;

import com.fr.cluster.core.FineHealthDetails;
import com.fr.event.EventDispatcher;
import com.fr.health.assist.ModuleHealthCommand;
import com.fr.health.recorder.item.DefaultModuleHealthDetails;
import com.fr.stable.StableUtils;
import com.fr.stable.collections.combination.Pair;
import com.fr.web.core.cluster.ClusterStatusHelper;

public class ModuleHealthUpdater {
    FineHealthStatusAggregate aggregate;

    public ModuleHealthUpdater(FineHealthStatusAggregate fineHealthStatusAggregate) {
        aggregate = fineHealthStatusAggregate;
    }

    public FineHealthStatusAggregate getHealthAggregate() {
        return aggregate;
    }

    public void updateHealthInfo(FineHealthDetails.Type moduleType, FineHealthDetails.Level level, String detail) {
        updateHealthInfo(moduleType, level, detail, FineHealthDetails.Priority.ATTENTION);

    }

    public void updateHealthInfo(FineHealthDetails.Type moduleType, FineHealthDetails.Level level,
                                 String detail, FineHealthDetails.Priority priority) {
        FineHealthDetails details = DefaultModuleHealthDetails.build(moduleType, level, detail, priority);
        // The event fires before the aggregate is updated, so synchronous listeners still see the
        // previous entry for this module type.
        EventDispatcher.fire(ModuleHealthCommand.UPDATE_HEALTH, new Pair<>(getCurrentNodeId(), details));
        aggregate.addHealthItem(details);
    }

    private String getCurrentNodeId() {
        if (ClusterStatusHelper.isClusterEnv()) {
            return ClusterStatusHelper.getCurrentNodeId();
        }
        return StableUtils.invokeMethod("com.fr.cluster.engine.core.jchannel.MachineMarker",
                "currentID").toString();

    }
}
