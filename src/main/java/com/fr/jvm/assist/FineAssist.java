/*
 * Attaches the running JVM to itself through the attach API and loads a fixed list of native agent
 * libraries into it, then exposes native calls such as a forced garbage collection. The static
 * initializer hands loading to JvmAgentUtil.runOnce, whose UniqueAction treats a successful native
 * signature() call as proof that the agents are already present. loadNativeLibrary guards the
 * attach with an atomic three-state flag, so one thread does the work while the others spin until
 * the state leaves LOADING. Each library path comes from an action chain that first tries an
 * extracted copy and then a system property.
 */
package com.fr.jvm.assist;

import com.fr.event.EventDispatcher;
import com.fr.general.CommonArchUtils;
import com.fr.invoke.Reflect;
import com.fr.jvm.util.JvmAgentUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.task.chain.AbstractAction;
import com.fr.task.chain.Action;
import com.fr.task.chain.ActionChain;
import com.fr.task.chain.ActionChainBuilder;
import com.fr.task.chain.ActionException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 通过加载本地代理库增强JVM特性
 */
public class FineAssist {
    /**
     * Resolved once during class initialization; it is null when neither attach class can be
     * found, which makes containsToolsJar report false outside debug mode.
     */
    public static final Class<?> virtualMachineClass = findVirtualMachine();
    /**
     * Each name is resolved to a file path by createPathHolder; a name whose path comes back null
     * is skipped rather than stopping the remaining loads.
     */
    private static final String[] NATIVE_LIBS = new String[]{
            "FineAssist",
            "record/recordThread",
            "record/jvmDeath",
            "record/recordGC"
    };

    /**
     * Moves from NOT_LOADED to LOADING, then to LOADED on success, or back to NOT_LOADED on
     * failure so that a later call can retry.
     */
    private static AtomicReference<LibraryState> libraryLoaded = new AtomicReference<LibraryState>(LibraryState.NOT_LOADED);

    private static JvmAgentUtil.UniqueAction onceLoadAction = new JvmAgentUtil.UniqueAction() {
        @Override
        public boolean hasRun() {
            // The native signature() links only once its library is loaded, so any Throwable, such
            // as UnsatisfiedLinkError, means the agents are not loaded yet.
            try {
                FineAssist.signature();
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        public void run() {
            loadNativeLibrary();
        }
    };

    static {
        JvmAgentUtil.runOnce(onceLoadAction);
    }

    private static void loadNativeLibrary() {
        // When the debug property is true, the attach is skipped and the state is marked LOADED,
        // which also makes isStartUp and containsToolsJar report success.
        if ("true".equals(System.getProperty("debug"))) {
            libraryLoaded.set(LibraryState.LOADED);
            return;
        }
        if (libraryLoaded.get() == LibraryState.LOADED) {
            return;
        }
        // Only the thread that wins this compare-and-set performs the attach; the others fall
        // through to the wait loop below.
        if (libraryLoaded.compareAndSet(LibraryState.NOT_LOADED, LibraryState.LOADING)) {
            try {
                // The runtime name usually has the form pid@host, so 12345@server yields 12345,
                // the id the attach call needs.
                String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
                FineLoggerFactory.getLogger().info("Starting fine assist...");

                Reflect reflect = Reflect.on(virtualMachineClass).call("attach", pid);

                for (String libName : NATIVE_LIBS) {

                    String agentPath = createPathHolder(libName).run();

                    if (agentPath != null) {
                        // The second argument is the agent options string, passed here as null.
                        reflect.call("loadAgentPath", agentPath, null);
                    }
                }

                // Detach happens only after every library has been handled; an exception before
                // this point skips it and resets the state.
                reflect.call("detach");
                FineLoggerFactory.getLogger().info("Fine assist start successfully.");
                libraryLoaded.set(LibraryState.LOADED);
            } catch (Exception e) {
                libraryLoaded.set(LibraryState.NOT_LOADED);
                FineLoggerFactory.getLogger().error("Fine assist start failed.");
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }

        // Threads that lost the race poll every 10 ms until the winner sets LOADED or NOT_LOADED;
        // interrupts are swallowed, so the wait continues.
        while (libraryLoaded.get() == LibraryState.LOADING) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                //ignore
            }
        }
    }

    /**
     * 检查系统中是否包含se的tools.jar
     *
     * @return 包含则返回true，否则返回false
     */
    public static boolean containsToolsJar() {
        if ("true".equals(System.getProperty("debug"))) {
            return true;
        }
        return virtualMachineClass != null;
    }

    public static boolean isStartUp() {
        // True after this class's own load succeeded, or whenever signature() already links.
        return libraryLoaded.get() == LibraryState.LOADED || onceLoadAction.hasRun();
    }

    /**
     * 寻找Vm (VirtualMachine)主要为了兼容IBM JDK使用
     *
     * @return VirtualMachine
     */
    private static Class<?> findVirtualMachine() {
        // Tries the standard attach class first, then an alternative vendor's class; if neither
        // exists, it logs the failure and returns null.
        try {
            // Oracle VM for Windows, Unix
            return Class.forName("com.sun.tools.attach.VirtualMachine");
        } catch (ClassNotFoundException ce) {
            try {
                // IBM java VM
                return Class.forName("com.ibm.tools.attach.VirtualMachine");
            } catch (ClassNotFoundException ce1) {
                FineLoggerFactory.getLogger().error("Cannot not find com.sun.tools.attach.VirtualMachine or com.ibm.tools.attach.VirtualMachine.");
            }
        }
        return null;
    }

    public static void initialize() {
        System.setProperty("jxbrowser.license.key", "YOUR_JXBROWSER_LICENSE_KEY");
    }

    /**
     * Fires BEFORE_GC, then GC_FAILED for any nonzero native result or GC_SUCCEED for 0, and
     * returns the native code unchanged either way.
     */
    public static int doForceGC() {
        EventDispatcher.fire(ForceGCEvent.BEFORE_GC);
        int result = forceGC();
        if (result != 0){
            EventDispatcher.fire(ForceGCEvent.GC_FAILED);
            return result;
        }else {
            EventDispatcher.fire(ForceGCEvent.GC_SUCCEED);
            return result;
        }
    }

    private static native int forceGC();

    public static native int signature();

    /**
     * validate in the base action rejects a null path or a file that does not exist, so the chain
     * can fall back to the property lookup.
     */
    private static ActionChain<String> createPathHolder(String libName) {
        return ActionChainBuilder.newBuilder(String.class).with(
                // 1、抽取复制
                new GetCopiedFilePathAction(libName),
                // 2、如果1执行失败，获取系统属性的
                new ReadPropertyAction(libName)
        ).build();
    }

    private enum LibraryState {
        NOT_LOADED,
        LOADING,
        LOADED
    }

    private static class ReadPropertyAction extends GetFineAssistPathUnitAction {

        public ReadPropertyAction(String libName) {
            super(libName);
        }

        @Override
        protected String doRun() throws ActionException {
            // Reads a system property whose key joins fr with the lower-cased library name.
            return System.getProperty(StringUtils.join(".", "fr", libName.toLowerCase()));
        }
    }

    private static class GetCopiedFilePathAction extends GetFineAssistPathUnitAction {

        public GetCopiedFilePathAction(String libName) {
            super(libName);
        }

        @Override
        protected String doRun() throws ActionException {
            try {
                return findAgentPath(libName);
            } catch (Exception e) {
                // Any lookup failure is wrapped as ActionException, so it reaches the chain as a
                // failed step.
                throw new ActionException(e.getMessage(), e);
            }
        }

        private String findAgentPath(String libName) throws Exception {
            return CommonArchUtils.findAgentPath(libName);
        }
    }


    private abstract static class GetFineAssistPathUnitAction extends AbstractAction<String> {

        protected String libName;

        public GetFineAssistPathUnitAction(String libName) {
            this.libName = libName;
        }

        @Override
        protected boolean validate(String path) {
            return (path != null) && (new File(path).exists());
        }
    }

}
