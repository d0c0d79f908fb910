/*
 * Implements the health recorder by handing every update and read to a ModuleHealthUpdater, and
 * turns fatal module deaths into reminder messages. infoFreq checks the reported details against
 * what the updater's aggregate now holds. A report that is not already stored resets the six-hour
 * frequency check for that module type. Only a DEATH report at FATAL priority goes on to
 * informFreq, which asks the limiter before inform builds and queues a localized message.
 */
package com.fr.health.recorder;

import com.fr.cluster.core.FineHealthDetails;
import com.fr.health.assist.MessageCallLimiterUtils;
import com.fr.json.JSONObject;
import com.fr.locale.InterProviderFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.message.BaseMessage;
import com.fr.message.impl.BaseMessagePoolImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DefaultHealthRecorder implements FineHealthRecorder {

    private ModuleHealthUpdater updater = null;

    private static final String MODULE_HEALTH_REMINDER_ID = "Fine-Core_Cluster_Reminder_Module_Health";
    private static final String NODE_ID = "#node_id#";
    private static final String MODULE_ID = "#module_id#";
    /**
     * Window length in hours, passed to the frequency limiter for both the reset and the check.
     */
    private static final long INFORM_PERIOD = 6L;


    public DefaultHealthRecorder(ModuleHealthUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void updateHealthInfo(FineHealthDetails.Type moduleType, FineHealthDetails.Level level, String detail) {
        updater.updateHealthInfo(moduleType, level, detail);
    }

    @Override
    public void updateHealthInfo(FineHealthDetails.Type moduleType,
                                 FineHealthDetails.Level level, String detail, FineHealthDetails.Priority priority) {
        updater.updateHealthInfo(moduleType, level, detail, priority);
    }


    @Override
    public FineHealthDetails[] getHealthDetails() {
        return updater.getHealthAggregate().getHealthDetails();
    }

    @Override
    public void stop() {

    }

    @Override
    public void infoFreq(String nodeId, FineHealthDetails details){
        try {
            // contains relies on equals; for DefaultModuleHealthDetails every field must match, so
            // a changed level, priority or detail for the same module counts as new and restarts
            // the window.
            List<FineHealthDetails> healthDetailsList = Arrays.asList(updater.getHealthAggregate().getHealthDetails());
            if (!healthDetailsList.contains(details)){
                MessageCallLimiterUtils.resetStandaloneFreqCheck(details.moduleType().name(), TimeUnit.HOURS, INFORM_PERIOD);
            }
            // 仅当模块死亡且优先级为致命时，按频率限制发送提醒
            if (details.getLevel() == FineHealthDetails.Level.DEATH
                    && details.getPriority() == FineHealthDetails.Priority.FATAL){
                informFreq(details);
            }
        } catch (Exception e) {
            // Any exception from the check or the sending is logged and swallowed, so the caller
            // is not failed by reporting.
            FineLoggerFactory.getLogger().error(e, e.getMessage());
        }
    }

    private void informFreq(FineHealthDetails details){
        // When the limiter returns false for this module type name and the six-hour window, the
        // reminder is skipped.
        if (!MessageCallLimiterUtils.callStandaloneFreqCheck(details.moduleType().name(), TimeUnit.HOURS, INFORM_PERIOD)) {
            return;
        }
        inform(details);
    }


    private void inform(FineHealthDetails details){
        // The localized text is filled with the node and the module type name, and the phone JSON
        // carries the same two values under placeholder keys.
        BaseMessage message = BaseMessage.createBaseMessage(InterProviderFactory.getProvider().getLocText(MODULE_HEALTH_REMINDER_ID, details.getNode(), details.moduleType().name()), "");
        JSONObject jsonObject = JSONObject.create();
        jsonObject.put(NODE_ID, details.getNode());
        jsonObject.put(MODULE_ID, details.moduleType().name());
        message.setPhoneJSONObject(jsonObject);
        BaseMessagePoolImpl.getInstance().insertMessage(message);
    }

}
