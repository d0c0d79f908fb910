package com.fr.general.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream of a child process to its end, so that the child never blocks on a full pipe.
 */
public class StreamWrapperThread extends Thread {

    private final InputStream in;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public StreamWrapperThread(InputStream in) {
        this.in = in;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                content.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // the stream was closed: stop reading
        }
    }

    /**
     * Waits for the end of the stream.
     *
     * @return all that was read, in the platform charset
     */
    public String getContent() {
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return content.toString();
    }
}
