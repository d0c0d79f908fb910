/*
 * Keeps a registry of state-service components and switches the running system between them. The
 * eagerly created singleton registers standalone, Redis and Redis cluster components at
 * construction. Registration ignores a component whose type is already present. initComponent
 * initializes each component and registers its detector with DetectorUtils. switchTo(String) takes
 * the first component in registration order that accepts the type. It installs that component's
 * lock, storage, collections client and store factory into StateHubManager, FineCollections and
 * StoreFactoryProvider. If none works, it falls back to standalone and sets the crash flag.
 * stopComponent destroys every component and clears the hub lock and storage that a switch
 * installed.
 */
package com.fr.store.fun;

import com.fr.collections.FineCollections;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.fun.StateServiceComponent;
import com.fr.store.StateHubManager;
import com.fr.store.assist.StateServiceHealthHelper;
import com.fr.store.detector.utils.DetectorUtils;
import com.fr.store.fun.impl.RedisClusterStateServiceComponent;
import com.fr.store.fun.impl.RedisStateServiceComponent;
import com.fr.store.fun.impl.StandaloneStateServiceComponent;
import com.fr.web.socketio.StoreFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class StateServiceComponentService {

    /**
     * Created when the class loads, so the three built-in components are registered before
     * getInstance can return.
     */
    private static StateServiceComponentService instance = new StateServiceComponentService();
    private List<StateServiceComponent> components;

    private final ReentrantLock lock = new ReentrantLock();

    private StateServiceComponentService() {
        init();
    }

    private void init() {
        components = new ArrayList<StateServiceComponent>();
        registerStateServiceComponent(new StandaloneStateServiceComponent());
        registerStateServiceComponent(new RedisStateServiceComponent());
        registerStateServiceComponent(new RedisClusterStateServiceComponent());
    }

    public static StateServiceComponentService getInstance() {
        return instance;
    }

    /**
     * First scans without a lock for a quick early return, then rescans inside the class monitor
     * before adding. A second thread registering the same type then sees the first addition. A
     * component whose getType throws is logged and treated as a non-match.
     */
    public void registerStateServiceComponent(StateServiceComponent component) {
        for (StateServiceComponent stateServiceComponent : components) {
            try {
                if (stateServiceComponent.getType().equals(component.getType())) {
                    return;
                }
            } catch (Throwable t) {
                FineLoggerFactory.getLogger().error(t, t.getMessage());
            }
        }
        synchronized (StateServiceComponentService.class) {
            for (StateServiceComponent stateServiceComponent : components) {
                try {
                    if (stateServiceComponent.getType().equals(component.getType())) {
                        return;
                    }
                } catch (Throwable t) {
                    FineLoggerFactory.getLogger().error(t, t.getMessage());
                }
            }
            components.add(component);
        }
        FineLoggerFactory.getLogger().info("register memory component type:{}", component.getType());
    }

    /**
     * Matching is by type string, not identity. Every match is logged, but only the last one found
     * is removed; registration keeps types unique, so normally there is at most one.
     */
    public void unRegisterStateServiceComponent(StateServiceComponent component) {
        StateServiceComponent target = null;
        for (StateServiceComponent stateServiceComponent : components) {
            try {
                if (stateServiceComponent.getType().equals(component.getType())) {
                    target = stateServiceComponent;
                    FineLoggerFactory.getLogger().info("unRegister memory component type:{}", component.getType());
                }
            } catch (Throwable t) {
                FineLoggerFactory.getLogger().error(t, t.getMessage());
            }

        }
        if (target != null) {
            components.remove(target);
        }
    }

    /**
     * The lock serializes switches. If accept or the switch throws for a component, the error is
     * logged and the loop tries later components. For an unknown type such as foo, a new
     * StandaloneStateServiceComponent, not the registered one, is installed and the crash flag is
     * set to true.
     */
    public void switchTo(String type) {
        try {
            lock.lock();
            for (StateServiceComponent stateServiceComponent : components) {
                try {
                    if (stateServiceComponent.accept(type)) {
                        switchTo(stateServiceComponent);
                        StateServiceHealthHelper.getInstance().setCrash(false);
                        return;
                    }
                } catch (Throwable t) {
                    FineLoggerFactory.getLogger().error(t.getMessage(), t);
                }
            }
            // 切换到单机
            FineLoggerFactory.getLogger().info("cannot find this state service: {} or fail to switch to it, use standalone state service", type);
            switchTo(new StandaloneStateServiceComponent());
            StateServiceHealthHelper.getInstance().setCrash(true);
            FineLoggerFactory.getLogger().error("standalone state service cannot provide any services, if need to use cluster mode or real state service, please change state service manually");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes no lock itself. It sets the hub's lock and storage before StateHubManager.reset, then
     * replaces the collections client and store factory.
     */
    public void switchTo(StateServiceComponent stateServiceComponent) {
        StateHubManager.setLock(stateServiceComponent.getLock());
        StateHubManager.setStorage(stateServiceComponent.getStore());
        StateHubManager.reset();
        FineCollections.getInstance().setFineCollectionClient(stateServiceComponent.getCollectionsClient(),
                stateServiceComponent.getCollectionsConfig());
        StoreFactoryProvider.getInstance().setStoreFactory(stateServiceComponent.getStoreFactory());
    }

    /**
     * A component whose init throws is logged, and its detector is never registered; the remaining
     * components still initialize.
     */
    public void initComponent() {
        for (StateServiceComponent component : components) {
            try {
                component.init();
                DetectorUtils.getInstance().registerDetector(component.getDetector());
            } catch (Throwable t) {
                FineLoggerFactory.getLogger().error("state service component {} init error", component.getType());
                FineLoggerFactory.getLogger().error(t, t.getMessage());
            }
        }
    }

    /**
     * Destroy errors are logged and the loop goes on. Afterwards the hub lock and storage are set
     * to null, but the collections client and store factory are left in place.
     */
    public void stopComponent() {
        for (StateServiceComponent component : components) {
            try {
                component.destroy();
            } catch (Throwable t) {
                FineLoggerFactory.getLogger().error(t, t.getMessage());
            }
        }
        StateHubManager.setLock(null);
        StateHubManager.setStorage(null);
    }
}
