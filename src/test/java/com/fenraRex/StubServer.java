package com.fenraRex;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Test helper: the stub web server that stands in for the remote content (the M3U playlist,
 * remote audio files, the live stream and its status page /7.html). It runs
 * "python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/www" and waits until the port
 * answers; stop() ends it.
 */
public final class StubServer {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    private static final long START_TIMEOUT_MILLIS = 60000;

    private static Process process;

    private StubServer() {
    }

    /** Starts the server unless it is running; returns once the port answers. */
    public static synchronized void start() throws IOException, InterruptedException {
        if (process != null && process.isAlive()) {
            return;
        }
        File root = new File("stubs/www").getAbsoluteFile();
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            process = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(PORT),
                    "--bind", "127.0.0.1", "--directory", root.getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // The port may still be held by a server that is shutting down: then python exits
            // at once and the start is tried again.
            while (process.isAlive() && System.currentTimeMillis() < deadline) {
                if (answers()) {
                    // Another server may answer while python is still starting: python must
                    // still be alive (bound) a little later for the port to be ours.
                    Thread.sleep(300);
                    if (process.isAlive()) {
                        return;
                    }
                }
                Thread.sleep(100);
            }
            Thread.sleep(500);
        }
        stop();
        throw new IOException("stub server did not start on port " + PORT);
    }

    /** Ends the server and waits until it has gone. */
    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
