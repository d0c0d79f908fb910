package com.fr.general;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * General helpers.
 */
public class GeneralUtils {

    private static final Path MACHINE_ID = Paths.get("/etc/machine-id");

    private static volatile String uuid;

    /**
     * This machine's UUID: derived from the machine id (else the host name), so it is the same on
     * every call and every start.
     */
    public static String getUUID() {
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(machineIdentity().getBytes(StandardCharsets.UTF_8)).toString();
        }
        return uuid;
    }

    private static String machineIdentity() {
        try {
            if (Files.isReadable(MACHINE_ID)) {
                return new String(Files.readAllBytes(MACHINE_ID), StandardCharsets.UTF_8).trim();
            }
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    public static String objectToString(Object o) {
        return o == null ? "" : o.toString();
    }
}
