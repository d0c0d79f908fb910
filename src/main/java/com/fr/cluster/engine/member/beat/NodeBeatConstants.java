/*
 * Names shared by the heartbeat code: the two state-hub tables, the alias that groups beat
 * entries, and a lock name.
 */
package com.fr.cluster.engine.member.beat;

public class NodeBeatConstants {
    public static final String NODE_BEAT_TABLE = "node_beat_table";
    public static final String NODE_BEAT_PARA_TABLE = "node_beat_para_table";
    public static final String NODE_BEAT_LOCK = "node_beat_operate_lock";
    public static final String NODE_BEAT_TABLE_ALIAS = "node_beat_table_alias";
}
