/*
 * Runs a periodic health probe of the state service and records the result in the module health
 * recorder. loopHealthDetect schedules activeHealthDetect on one thread, first after 5 seconds and
 * then every 60 seconds. A probe reads a fixed key through StateHubManager on its own thread with
 * a 30-second limit. If that read fails it falls back to a plain connection test, then records
 * HEALTH or throws after recording DEATH. A failed probe calls activeHealthFix, which sends a
 * crash reminder at most once per 6-hour limiter window. Each successful probe resets that window.
 */
package com.fr.store.health;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.engine.assist.monitor.message.template.ClusterMessageTemplate;
import com.fr.cluster.engine.member.health.AbstractHealthDetectorClient;
import com.fr.cluster.engine.member.persistence.NodePersistenceUtils;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.health.assist.MessageCallLimiterUtils;
import com.fr.health.detector.DefaultHealthClientMan;
import com.fr.health.detector.HealthClientMan;
import com.fr.health.factory.FineModuleHealthFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.store.StateHubManager;
import com.fr.store.StateServerConfig;
import com.fr.store.assist.StateServiceHealthHelper;
import com.fr.store.detector.utils.DetectorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 状态服务心跳检测
 **/
public class StateServiceHealthDetector extends AbstractHealthDetectorClient {

    private final static String DETECTOR_TABLE = "state_service_health_table";
    private final static String DETECTOR_KEY = "state_service_health_test";
    private final static String LIMITER_NAME_SPACE = "state_service_limiter_namespace";

    private final static long DETECTOR_DELAY = 5L;
    private final static long DETECTOR_PERIOD = 60L;

    private final static long INFORM_PERIOD = 6L;
    private final static int TIMEOUT = 30;


    /**
     * Set only after the schedule is in place and cleared by stopLoopHealthDetect, so a later
     * loopHealthDetect can build a new scheduler.
     */
    private boolean runFlag;

    private ScheduledExecutorService monitorService = null;

    @Override
    public void loopHealthDetect() {
        // A second call while the loop is running returns without scheduling a second probe.
        if (runFlag) {
            return;
        }
        monitorService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("StateServiceHealthMonitorSchedule", true));
        // A periodic task that throws is not run again by scheduleAtFixedRate, so the runnable
        // catches every exception to keep the schedule alive.
        monitorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    activeHealthDetect();
                } catch (Exception e) {
                    // fix
                    activeHealthFix();
                    // log
                    FineLoggerFactory.getLogger().error(e, e.getMessage());
                }
            }
        }, DETECTOR_DELAY, DETECTOR_PERIOD, TimeUnit.SECONDS);
        runFlag = true;
    }

    @Override
    public void stopLoopHealthDetect() {
        // shutdown lets a probe already in progress finish. By default, periodic runs do not
        // continue after shutdown.
        runFlag = false;
        if (monitorService != null && !monitorService.isShutdown()) {
            monitorService.shutdown();
        }
    }

    @Override
    public void activeHealthDetect() {
        try {
            // A standalone state service needs no remote probe, so nothing is recorded and nothing
            // is thrown.
            if ("standalone".equals(StateServerConfig.getInstance().getType())) {
                return;
            }

            // A crash flag is recorded as DEATH here. The throw then reaches the outer catch,
            // which records DEATH again and wraps the exception.
            if (StateServiceHealthHelper.getInstance().isCrash()) {
                FineModuleHealthFactory.getRecorder().updateHealthInfo(FineHealthDetails.Type.StateServiceModule, FineHealthDetails.Level.DEATH, "state service module startup failed", FineHealthDetails.Priority.DANGER);
                throw new RuntimeException("state service module startup failed");
            }

            // The task counts the latch down as soon as it starts, so count.await waits until the
            // probe thread is running. The 30-second limit then covers the read itself rather than
            // thread start-up.
            final CountDownLatch count = new CountDownLatch(1);
            // A fresh executor per check, shut down in finally. shutdownNow interrupts a probe
            // that is still blocked.
            ExecutorService service = Executors.newSingleThreadExecutor(new NamedThreadFactory("StateServiceHealthDetectThread"));
            try {
                FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        count.countDown();
                        try {
                            // 尝试去拿一个状态服务的 store
                            StateHubManager.applyForService(DETECTOR_TABLE).get(DETECTOR_KEY);
                        } catch (Exception e) {
                            FineLoggerFactory.getLogger().error(e.getMessage(), e);
                            return false;
                        }
                        return true;
                    }
                });
                service.submit(task);
                count.await();
                // A read error makes the task return false. That case, a TimeoutException and an
                // interrupt all land in the catch below.
                if (!task.get(TIMEOUT, TimeUnit.SECONDS).booleanValue()) {
                    throw new IllegalStateException("StateHubManager get timeout");
                }
            } catch (Exception ee) {
                FineLoggerFactory.getLogger().info("StateHubManager get timeout, try to test connection again");
                // The fallback builds a detector for the configured type. If its connection test
                // passes, the probe counts as healthy even though the key read failed.
                if (!DetectorUtils.build(StateServerConfig.getInstance().getType()).testConnection()) {
                    throw new RuntimeException("fail to test connect state service");
                }
            } finally {
                service.shutdownNow();
            }
            // reset 6 小时一次的频率限制
            MessageCallLimiterUtils.resetStandaloneFreqCheck(LIMITER_NAME_SPACE, TimeUnit.HOURS, INFORM_PERIOD);
            //记录状态服务健康
            FineModuleHealthFactory.getRecorder().updateHealthInfo(FineHealthDetails.Type.StateServiceModule, FineHealthDetails.Level.HEALTH, "all right", FineHealthDetails.Priority.DANGER);
        } catch (Exception e) {
            // Every failure path, including a failed crash check or connection test, ends here.
            // The rethrown exception makes the scheduled runnable call activeHealthFix.
            FineModuleHealthFactory.getRecorder().updateHealthInfo(FineHealthDetails.Type.StateServiceModule, FineHealthDetails.Level.DEATH, "state service cannot provide effective service", FineHealthDetails.Priority.DANGER);
            throw new RuntimeException("the actively detecting thread found that the state service could not provide work properly", e);
        }
    }

    @Override
    public void activeHealthFix() {
        // 通过频率限制判断是否需要发消息提醒，这个接口如果返回false，表示6小时内已经发了消息了，不需要重复发
        if (!MessageCallLimiterUtils.callStandaloneFreqCheck(LIMITER_NAME_SPACE, TimeUnit.HOURS, INFORM_PERIOD)) {
            return;
        }
        // Reached only when the limiter allows a message in the current 6-hour window.
        inform();
    }

    @Override
    public FineHealthDetails.Type key() {
        return FineHealthDetails.Type.StateServiceModule;
    }

    @Override
    public HealthClientMan man() {
        // Each call returns a new DefaultHealthClientMan.
        return new DefaultHealthClientMan();
    }


    /**
     * Builds the message arguments, node name first and then module and type, and sends them with
     * the crash-reminder template id through the inherited inform.
     */
    private void inform() {
        List<Object> list = new ArrayList<Object>();
        if (ClusterBridge.isClusterMode()) {
            //集群环境,返回当前节点
            list.add(ClusterBridge.getView().getCurrent().getName());
        } else {
            //单机环境,返回当前节点名
            list.add(NodePersistenceUtils.findCurrentNodeName());
        }
        // With a state-server type of "redis", the second argument becomes "StateServiceModule
        // redis".
        list.add(FineHealthDetails.Type.StateServiceModule.name() + " " + StateServerConfig.getInstance().getType());
        inform(ClusterMessageTemplate.State_Service_CRASH_REMINDER_ID.getId(), list);
    }
}
