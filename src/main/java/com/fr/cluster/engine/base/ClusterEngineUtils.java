package com.fr.cluster.engine.base;

import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import org.jgroups.Address;
import org.jgroups.util.UUID;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterEngineUtils {

    /**
     * The IP addresses of all network interfaces of this machine.
     */
    public static List<String> getAllAddresses() {
        List<String> result = new ArrayList<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    result.add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * The member whose logical name is the ID of the node, or null when none is.
     */
    public static Address transformAddress(ClusterNode node, List<Address> members) {
        for (Address member : members) {
            if (node.getID().equals(UUID.get(member))) {
                return member;
            }
        }
        return null;
    }
}
