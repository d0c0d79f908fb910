package com.fr.io.sync.cluster;

import java.io.Serializable;
import java.util.UUID;

/**
 * A message between the sync managers of two nodes. Each message sent has its own key; a
 * confirmation carries the key of the message it confirms.
 */
public class SyncMessage implements Serializable {

    private static final long serialVersionUID = 4581302766208761735L;

    /**
     * Write the file with the data.
     */
    public static final int WRITE = 1;
    /**
     * Delete the file.
     */
    public static final int DELETE = 2;
    /**
     * The message of the key was received and done.
     */
    public static final int CONFIRM = 10;
    /**
     * Send me your resource files (to the calibration node).
     */
    public static final int SUPPORT_REQUEST = 20;

    private final String key;
    private final int event;
    private final String path;
    private final byte[] data;

    private SyncMessage(String key, int event, String path, byte[] data) {
        this.key = key;
        this.event = event;
        this.path = path;
        this.data = data;
    }

    public static SyncMessage write(String path, byte[] data) {
        return new SyncMessage(UUID.randomUUID().toString(), WRITE, path, data);
    }

    public static SyncMessage delete(String path) {
        return new SyncMessage(UUID.randomUUID().toString(), DELETE, path, null);
    }

    public static SyncMessage supportRequest() {
        return new SyncMessage(UUID.randomUUID().toString(), SUPPORT_REQUEST, null, null);
    }

    public static SyncMessage confirm(SyncMessage received) {
        return new SyncMessage(received.getKey(), CONFIRM, received.getPath(), null);
    }

    public String getKey() {
        return key;
    }

    public int getEvent() {
        return event;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SyncMessage{key=" + key + ", event=" + event + (path == null ? "" : ", path=" + path)
                + (data == null ? "" : ", " + data.length + " bytes") + "}";
    }
}
