package com.fr.cluster.engine.core;

/**
 * The HTTP port of this node, from the setting fr.http.port.
 */
public class PortDetectorService {

    private static final int UNKNOWN_PORT = 58312;

    /**
     * 58312 when the setting is absent or not a number.
     */
    public static int getDetectorPort() {
        return Integer.getInteger("fr.http.port", UNKNOWN_PORT);
    }
}
