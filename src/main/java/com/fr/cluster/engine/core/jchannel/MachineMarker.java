package com.fr.cluster.engine.core.jchannel;

import com.fr.log.FineLoggerFactory;
import com.fr.workspace.WorkContext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Identity of this node. The ID is kept in the work directory, so that two nodes on one machine
 * differ and a node keeps its ID across starts.
 */
public class MachineMarker {

    private static final String ID_FILE = "config" + File.separator + "node.id";

    private static String currentID;

    /**
     * This node's ID, read from the work directory, created there on the first call.
     */
    public static synchronized String currentID() {
        if (currentID == null) {
            File file = new File(WorkContext.getCurrent().getPath(), ID_FILE);
            try {
                if (file.isFile()) {
                    currentID = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                }
                if (currentID == null || currentID.isEmpty()) {
                    currentID = UUID.randomUUID().toString();
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), currentID.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot keep the node ID in " + file, e);
            }
        }
        return currentID;
    }

    /**
     * The host name of this machine.
     */
    public static String currentName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return "localhost";
        }
    }
}
