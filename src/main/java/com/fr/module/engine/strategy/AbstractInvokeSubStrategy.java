/*
 * Base strategy that runs a module's activator around its submodules: start wraps the overridable
 * doStart between beforeAllStart and afterAllStart. The other helpers stop the activator itself,
 * or start and stop single submodules only when their AutoInvokeByParent attribute is true.
 */
package com.fr.module.engine.strategy;

import com.fr.event.Listener;
import com.fr.event.Null;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.Module;
import com.fr.module.ModuleAttribute;
import com.fr.stable.lifecycle.FineLifecycleFatalError;

import java.util.List;

/**
 * 调用子模块的抽象实现类
 *
 */
abstract class AbstractInvokeSubStrategy implements InvokeSubStrategy {

    @Override
    public void start(Activator activator, List<Module> subModuleList) {

        activator.beforeAllStart();

        // afterAllStart sits in finally, so it follows beforeAllStart even when doStart throws.
        try {
            doStart(activator, subModuleList);
        } catch (FineLifecycleFatalError fatalError) {
            FineLoggerFactory.getLogger().error("Module {} start exception.", activator.getModule().getName());
            throw fatalError;
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error("Module {} start exception, detail: {}", activator.getModule().getName(), e.getMessage());
        } finally {
            activator.afterAllStart();
        }
    }

    /**
     * Empty by default, so start runs only the before and after hooks unless this is overridden.
     */
    public void doStart(Activator activator, List<Module> subModuleList) {
    }

    void stopSelf(Activator activator, Listener<Null> listener) {
        // Stop failures are logged at info level, and the listener is still called in finally with
        // null arguments.
        try {
            activator.stop();
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().info("Module {} stop exception, detail: {}", activator.getModule().getName(), e.getMessage());
        } finally {
            if (listener != null) {
                listener.on(null, null);
            }
        }
    }

    //只要子模块配置了自动启动, 那就启动
    void startSub(Module module) {
        if (module == null) {
            return;
        }
        // A missing attribute never equals true, so modules without it are left untouched.
        if ("true".equalsIgnoreCase(module.getAttribute(ModuleAttribute.AutoInvokeByParent))) {
            module.start();
        }
    }

    void stopSub(Module module) {
        if (module == null) {
            return;
        }
        // Uses the same attribute test as startSub, so only modules that would have been
        // auto-started get auto-stopped.
        if ("true".equalsIgnoreCase(module.getAttribute(ModuleAttribute.AutoInvokeByParent))) {
            module.stop();
        }
    }
}
