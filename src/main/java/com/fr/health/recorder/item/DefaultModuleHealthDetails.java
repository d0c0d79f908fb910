/*
 * Mutable value object that describes one module's health: level, priority, free-text detail, node
 * name and module type. Instances come from build, which records the current cluster node's name
 * when cluster mode is on and leaves it empty otherwise. equals and hashCode cover all five
 * fields, which lets the recorder tell a report that differs from the stored one.
 */
package com.fr.health.recorder.item;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.FineHealthDetails;
import com.fr.stable.AssistUtils;

public class DefaultModuleHealthDetails implements FineHealthDetails {

    private static final long serialVersionUID = -4406213050132626207L;
    /**
     * These defaults remain only where a constructor does not assign the field: DEATH level,
     * ATTENTION priority, empty strings and UNDEFINED type.
     */
    private Level level = Level.DEATH;
    private Priority priority = Priority.ATTENTION;
    private String detail = "";
    private String node = "";
    private Type type = Type.UNDEFINED;

    private DefaultModuleHealthDetails() {
    }

    public static FineHealthDetails build(Type moduleType, Level level, String detail, Priority priority) {
        return new DefaultModuleHealthDetails(moduleType, level, detail, priority);
    }

    /**
     * Leaves priority at ATTENTION and node empty, whatever the cluster mode.
     */
    private DefaultModuleHealthDetails(Type moduleType, Level level, String detail) {
        this.type = moduleType;
        this.level = level;
        this.detail = detail;
    }

    private DefaultModuleHealthDetails(Type moduleType, Level level, String detail, Priority priority) {
        this.type = moduleType;
        this.level = level;
        this.detail = detail;
        this.priority = priority;
        if (ClusterBridge.isClusterMode()) {
            this.node = ClusterBridge.getView().getCurrent().getName();
        }
    }

    @Override
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    public Type moduleType() {
        return type;
    }


    /**
     * Returns the same field as moduleType, as a bean-style getter that pairs with setType.
     */
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * The setters change fields that feed this hash, so an instance changed after being put in a
     * hash-based collection can no longer be found there.
     */
    @Override
    public int hashCode() {
        return AssistUtils.hashCode(level, priority, detail, node, type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultModuleHealthDetails
                && AssistUtils.equals(level, ((DefaultModuleHealthDetails) o).level)
                && AssistUtils.equals(priority, ((DefaultModuleHealthDetails) o).priority)
                && AssistUtils.equals(detail, ((DefaultModuleHealthDetails) o).detail)
                && AssistUtils.equals(node, ((DefaultModuleHealthDetails) o).node)
                && AssistUtils.equals(type, ((DefaultModuleHealthDetails) o).type);
    }
}
