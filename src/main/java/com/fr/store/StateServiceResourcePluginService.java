/*
 * Wires state-service components supplied by plugins into the state service and keeps the active
 * service in step with plugin lifecycle events. registerResourceFromPlugin registers the
 * components already loaded and then subscribes four listeners to six plugin events. The filter
 * limits these events to plugins that declare a StateServiceComponent. The run and stop listeners
 * add or remove components and their detectors. The forbid/uninstall and active/install listeners
 * flip the share mode of StateServerConfig when the configured type is not one of the built-in
 * types. stopPluginListeners undoes the subscriptions.
 */
package com.fr.store;

import com.fr.config.Configuration;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.ExtraClassManager;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.injectable.PluginModule;
import com.fr.plugin.observer.PluginEventType;
import com.fr.stable.Filter;
import com.fr.stable.fun.StateServiceComponent;
import com.fr.store.detector.utils.DetectorUtils;
import com.fr.store.fun.StateServiceComponentService;
import com.fr.transaction.Configurations;
import com.fr.transaction.Worker;

import java.util.Set;

/**
 * 插件状态服务相应内容注册
 *
 */
public class StateServiceResourcePluginService {

    //当插件服务等准备完毕后，再切换状态服务的类型
    private Listener<PluginContext> AfterRunListener = new Listener<PluginContext>() {
        @Override
        public void on(Event event, PluginContext param) {
            // Components come from the running plugin's ExtraCore under the same key that the
            // filter in registerResourceFromPlugin checks.
            Set<StateServiceComponent> stateServices = param.getRuntime().get(PluginModule.ExtraCore, "StateServiceComponent");
            if (!stateServices.isEmpty()) {
                for(StateServiceComponent component : stateServices) {
                    StateServiceComponentService.getInstance().registerStateServiceComponent(component);
                    DetectorUtils.getInstance().registerDetector(component.getDetector());
                    // The switch runs once per component, after that component is registered, so
                    // the configured type can resolve to a component this plugin has just added.
                    StateServiceComponentService.getInstance().switchTo(StateServerConfig.getInstance().getType());
                }
            }
        }
    };

    private Listener<PluginContext> BeforeStopListener = new Listener<PluginContext>() {
        @Override
        public void on(Event event, PluginContext param) {
            // Removes exactly what AfterRunListener added for this plugin: the component and the
            // detector it returns.
            Set<StateServiceComponent> stateServices = param.getRuntime().get(PluginModule.ExtraCore, "StateServiceComponent");
            if (!stateServices.isEmpty()) {
                for(StateServiceComponent component : stateServices) {
                    StateServiceComponentService.getInstance().unRegisterStateServiceComponent(component);
                    DetectorUtils.getInstance().unRegisterDetector(component.getDetector());
                }
            }
        }
    };

    //当停用和卸载时，如果当前是由插件提供的状态服务，应该切回到单机
    private Listener<PluginContext> ForbidAndUninstallListener = new Listener<PluginContext>() {
        @Override
        public void on(Event event, PluginContext param) {
            // The three literal types are treated as built in; any other configured type is taken
            // to be plugin-provided.
            String type = StateServerConfig.getInstance().getType();
            if (!"standalone".equals(type) && !"redis".equals(type) && !"redis_cluster".equals(type)) {
                FineLoggerFactory.getLogger().error("plugin has been stop, former state service cannot provide any services, if need to use cluster mode or real state service, please change state service manually" );
                // Only share mode is cleared and the stored type is kept, so
                // ActiveAndInstallListener can later see the same non-built-in type and restore
                // share mode.
                Configurations.update(new Worker() {
                    @Override
                    public void run() {
                        StateServerConfig.getInstance().setShareMode(false);
                    }

                    @Override
                    public Class<? extends Configuration>[] targets() {
                        return new Class[0];
                    }
                });
                // Switching to standalone keeps a working state service while the plugin's
                // component is unavailable.
                StateServiceComponentService.getInstance().switchTo("standalone");
            }
        }
    };

    //当重新启用和安装时，如果之前是由插件提供的状态服务，应该切换回插件
    private Listener<PluginContext> ActiveAndInstallListener = new Listener<PluginContext>() {
        @Override
        public void on(Event event, PluginContext param) {
            // Uses the same type test as ForbidAndUninstallListener and only restores share mode.
            // It never calls switchTo, so the switch back to the plugin's service is left to
            // AfterRunListener.
            String type = StateServerConfig.getInstance().getType();
            if (!"standalone".equals(type) && !"redis".equals(type) && !"redis_cluster".equals(type)) {
                FineLoggerFactory.getLogger().info("former state service start to be resumed" );
                Configurations.update(new Worker() {
                    @Override
                    public void run() {
                        StateServerConfig.getInstance().setShareMode(true);
                    }

                    @Override
                    public Class<? extends Configuration>[] targets() {
                        return new Class[0];
                    }
                });
            }
        }
    };

    /**
     * Volatile together with the second null check inside the lock in getInstance ensures that
     * concurrent callers create one instance and see it fully constructed.
     */
    private static volatile StateServiceResourcePluginService instance;

    public static StateServiceResourcePluginService getInstance() {
        if (instance == null) {
            synchronized (StateServiceResourcePluginService.class) {
                if (instance == null) {
                    instance = new StateServiceResourcePluginService();
                }
            }
        }
        return instance;
    }

    private StateServiceResourcePluginService() {
    }

    /**
     * 注册插件提供的状态服务管理
     */
    void registerResourceFromPlugin() {
        // This registers components already present at startup; plugins that start later are
        // handled by AfterRunListener through the events subscribed below.
        Set<StateServiceComponent> comps = ExtraClassManager.getInstance().getArray("StateServiceComponent");
        if (!comps.isEmpty()) {
            for(StateServiceComponent component : comps) {
                StateServiceComponentService.getInstance().registerStateServiceComponent(component);
            }
        }
        //注册之外，要注意插件事件监听
        Filter<PluginContext> filter = new Filter<PluginContext>() {
            @Override
            public boolean accept(PluginContext context) {
                // Events from plugins without a StateServiceComponent in ExtraCore never reach the
                // listeners, so their lookups of that key are only made for relevant plugins.
                return context.contain(PluginModule.ExtraCore, "StateServiceComponent");
            }
        };
        EventDispatcher.listen(PluginEventType.AfterRun, AfterRunListener, filter);
        EventDispatcher.listen(PluginEventType.BeforeStop, BeforeStopListener, filter);
        // ForbidAndUninstallListener serves both AfterForbid and BeforeUnInstall, and
        // ActiveAndInstallListener serves both AfterActive and AfterInstall.
        EventDispatcher.listen(PluginEventType.AfterForbid, ForbidAndUninstallListener, filter);
        EventDispatcher.listen(PluginEventType.BeforeUnInstall, ForbidAndUninstallListener, filter);
        EventDispatcher.listen(PluginEventType.AfterActive, ActiveAndInstallListener, filter);
        EventDispatcher.listen(PluginEventType.AfterInstall, ActiveAndInstallListener, filter);
    }

    void stopPluginListeners() {
        // Stops each of the four listener instances that registerResourceFromPlugin subscribed.
        EventDispatcher.stopListen(AfterRunListener);
        EventDispatcher.stopListen(BeforeStopListener);
        EventDispatcher.stopListen(ForbidAndUninstallListener);
        EventDispatcher.stopListen(ActiveAndInstallListener);
    }

}
