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

    /** Holds the server's pid: each Robolectric sandbox loads this class anew, the JVM's properties are shared. */
    private static final String PID_PROPERTY = "fenraRex.stubServer.pid";

    private StubServer() {
    }

    /** Starts the server unless it is running; returns once the port answers. */
    public static synchronized void start() throws IOException, InterruptedException {
        if (running().isPresent()) {
            return;
        }
        File root = new File("stubs/www").getAbsoluteFile();
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            Process process = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(PORT),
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
                        System.setProperty(PID_PROPERTY, String.valueOf(process.pid()));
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
        running().ifPresent(server -> {
            server.destroy();
            server.onExit().join();
        });
        System.clearProperty(PID_PROPERTY);
    }

    private static java.util.Optional<ProcessHandle> running() {
        String pid = System.getProperty(PID_PROPERTY);
        return pid == null ? java.util.Optional.empty()
                : ProcessHandle.of(Long.parseLong(pid)).filter(ProcessHandle::isAlive);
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
