package com.fr.cluster.engine.core.jchannel;

import org.jgroups.JChannel;
import org.jgroups.fork.ForkChannel;

import java.io.InputStream;

/**
 * Builds the channels of this node. The member channel comes from the stack file
 * cluster-stack.xml in the main resources, whose TCP address, port and initial hosts are the
 * settings fr.cluster.bind_addr, fr.cluster.port and fr.cluster.initial_hosts. Every other type is
 * a fork of the member channel built last.
 */
public class JChannelFactory {

    private static final String STACK_FILE = "cluster-stack.xml";

    private static JChannel memberChannel;

    public static synchronized JChannel build(ProtocolStackType type) {
        try {
            if (type == ProtocolStackType.MEMBER) {
                memberChannel = buildMember();
                return memberChannel;
            }
            if (memberChannel == null) {
                throw new IllegalStateException("The member channel is not built, " + type + " cannot fork it");
            }
            return new ForkChannel(memberChannel, type.getName(), type.getName());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build the " + type + " channel: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the stack file again on each call, so that it takes the settings of the moment.
     */
    private static JChannel buildMember() throws Exception {
        InputStream in = JChannelFactory.class.getClassLoader().getResourceAsStream(STACK_FILE);
        try {
            JChannel channel = new JChannel(in);
            channel.setName(MachineMarker.currentID());
            return channel;
        } finally {
            in.close();
        }
    }
}
