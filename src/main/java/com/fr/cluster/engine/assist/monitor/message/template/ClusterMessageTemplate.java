package com.fr.cluster.engine.assist.monitor.message.template;

/**
 * Message templates of the cluster; the id is the locale key of the text.
 */
public enum ClusterMessageTemplate {

    /**
     * Arguments: the node name, the module and its state service type.
     */
    State_Service_CRASH_REMINDER_ID("Fine-Core_Cluster_State_Service_Crash_Reminder");

    private final String id;

    ClusterMessageTemplate(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
