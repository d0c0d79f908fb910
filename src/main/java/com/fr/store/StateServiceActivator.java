package com.fr.store;

import com.fr.health.factory.FineModuleHealthFactory;
import com.fr.module.Activator;
import com.fr.store.fun.StateServiceComponentService;
import com.fr.store.health.StateServiceHealthDetector;
import com.fr.web.socketio.StoreFactoryProvider;

/**
 * The state service module: brings up the configured state service, takes in the ones plugins
 * provide and has its health checked. Starts after the module health module.
 */
public class StateServiceActivator extends Activator {

    private StateServiceHealthDetector healthDetector;

    @Override
    public void start() {
        StateServiceComponentService.getInstance().initComponent();
        // the components of plugins that already run are taken in first: the configured type may be theirs
        StateServiceResourcePluginService.getInstance().registerResourceFromPlugin();
        StateServiceComponentService.getInstance().switchTo(StateServerConfig.getInstance().getType());
        healthDetector = new StateServiceHealthDetector();
        FineModuleHealthFactory.getClinic().registerActiveDetector(healthDetector);
    }

    @Override
    public void stop() {
        if (healthDetector != null) {
            FineModuleHealthFactory.getClinic().unRegisterActiveDetector(healthDetector);
            healthDetector = null;
        }
        StateServiceResourcePluginService.getInstance().stopPluginListeners();
        StateServiceComponentService.getInstance().stopComponent();
        // stopComponent cleared the storage: the services handed out stop serving, and the
        // Socket.IO store factory of the last switch is shut down
        StateHubManager.reset();
        StoreFactoryProvider.getInstance().setStoreFactory(null);
    }
}
