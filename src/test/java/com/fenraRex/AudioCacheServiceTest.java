/*
 * Exercises AudioCacheService directly, for cases the screen tests do not reach: failed and
 * refused downloads, a cancel mid-transfer, a save that races with a change, and the size limit.
 * Tests send DOWNLOAD or SAVE_CACHE intents through one service controller, or call its methods as
 * a bound screen would. runStartedServices delivers whatever the service starts, keeping one
 * instance per class, and waitFor polls on ERROR broadcasts, notifications or item status. startId
 * rises across every command, and StubServer runs for each test, though the cancel test brings its
 * own socket server to control the timing.
 */
package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenraRex.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's error paths and rules that the screens' tests do not reach: a download that
 * fails or is refused, a cancel during the transfer, the size limit, and a change made while the
 * cache file is being saved. The test sends the
 * service its DOWNLOAD intents and calls it as the bound screens do, plays the system's part for
 * the services the cache service starts, and waits for their local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String TRACK = StubServer.BASE_URL + "audio/remote_one.wav";

    /**
     * Filled by the receiver on the main thread, so it grows only when the looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, so later intents reach the instance that handled the
     * earlier ones.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private Application application;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Shared by every start command in the test, so each command gets a new, larger id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static, so any map another test registered is cleared first.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter("com.fenraRex.AudioCache.broadcast.ERROR");
        // Listed so error broadcasts that carry the DEFAULT category still match; a filter rejects
        // intents with categories it lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created; work starts when download or a test sends a command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    /** Sends the cache service a DOWNLOAD intent for the key. */
    private void download(String key) {
        Intent intent = new Intent("com.fenraRex.AudioCache.action.DOWNLOAD", null,
                application, AudioCacheService.class);
        // The URL is both the source of the download and the key of the cache entry.
        intent.putExtra("com.fenraRex.extra.FROM_URI", key);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Plays the system's part: each started service gets its intent, one instance per class. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> serviceController = started.get(name);
            if (serviceController == null) {
                serviceController = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
                started.put(name, serviceController);
            }
            // Runs on the test thread, one intent at a time, until nothing more has been started.
            serviceController.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // A 20 second limit; the assertion inside the loop fails as soon as it has passed.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Services run before the looper is idled, so broadcasts they post are delivered
            // before the condition is checked again.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadOfAMissingUrlEndsInError() throws Exception {
        String key = StubServer.BASE_URL + "audio/missing.wav";
        download(key);
        // The first error broadcast marks the end of the failed download.
        waitFor(() -> !broadcasts.isEmpty());

        assertEquals(CacheStatus.ERROR, service.getCacheItem(key).status);
        assertFalse(service.isCached(key));
        // A failed download leaves no file at the path the key maps to.
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void downloadOfAnHtmlPageIsRefused() throws Exception {
        // A page served as HTML must not be stored as audio.
        String key = StubServer.BASE_URL + "7.html";
        download(key);
        waitFor(() -> !broadcasts.isEmpty());

        assertEquals(CacheStatus.ERROR, service.getCacheItem(key).status);
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void cancelDuringADownloadEndsCancelledWithNoFile() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 picks a free port; the server is bound to loopback with a backlog of one, for the
        // single download connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Sends part of the body, then the rest only once the test has cancelled.
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    // A single read takes in the request before the reply is sent.
                    in.read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n"
                            + "Content-Length: 20000\r\n\r\n").getBytes("US-ASCII"));
                    // Half of the body, so the download is under way but cannot complete.
                    out.write(new byte[10000]);
                    out.flush();
                    // Holds the rest of the body until the test has cancelled, for at most 20
                    // seconds; a write after the client has closed ends in the catch below.
                    cancelled.await(20, TimeUnit.SECONDS);
                    out.write(new byte[10000]);
                } catch (Exception e) {
                    // the download sees the broken connection
                }
            });
            thread.start();
            String key = "http://127.0.0.1:" + server.getLocalPort() + "/slow.wav";
            download(key);
            NotificationManager notifications = (NotificationManager)
                    application.getSystemService(Context.NOTIFICATION_SERVICE);
            // A progress value above zero shows bytes have been received, so the cancel lands
            // mid-transfer.
            waitFor(() -> progressOf(notifications) > 0);
            Notification notice = shadowOf(notifications).getNotification(
                    R.id.audio_download_notification);
            assertEquals(20000, notice.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(CacheStatus.DOWNLOADING, service.getCacheItem(key).status);
            String path = service.getFilePath(key);

            // Called as a bound screen would, not through an intent.
            service.cancelDownload(key);
            runStartedServices();
            // Released only after the cancel, so the end of the body cannot finish the download
            // first.
            cancelled.countDown();
            waitFor(() -> service.getCacheItem(key).status == CacheStatus.CANCELLED);
            thread.join();

            assertFalse(new File(path).exists());
            // Neither the final file nor the partial one with the ".part" suffix may be left.
            assertFalse(new File(path + ".part").exists());
            assertFalse(service.isCached(key));
            // The service must also drop its foreground state once the download is cancelled.
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    private static int progressOf(NotificationManager notifications) {
        Notification notice = shadowOf(notifications).getNotification(
                R.id.audio_download_notification);
        // Zero while no notification has been posted yet.
        return (notice == null) ? 0 : notice.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    @Test
    public void aChangeMadeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        service.selectCache("audio_cache.dat");
        // Drops starts made by selectCache, so the next started service is the one SAVE_CACHE
        // started.
        shadowOf(application).clearStartedServices();
        Intent save = new Intent("com.fenraRex.AudioCache.action.SAVE_CACHE", null,
                application, AudioCacheService.class);
        controller.withIntent(save).startCommand(0, ++startId);
        Intent saving = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saving.getComponent().getClassName());
        // The saver runs with its own controller, outside runStartedServices.
        Robolectric.buildService(AudioCacheSaver.class, saving).create().startCommand(0, ++startId);
        // The file is written once the saver's SAVED broadcast waits for the main thread.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        // A short pause, then a change is made before the main thread handles the saver's SAVED
        // broadcast.
        Thread.sleep(5);
        service.setStatus(TRACK, CacheStatus.QUEUED);
        // Handles the SAVED broadcast only after the change, so the service must not treat that
        // change as saved.
        shadowOf(Looper.getMainLooper()).idle();

        // ONLY_IF_CHANGED starts a saver only when there is unsaved work; the change made during
        // the first save has to count as such.
        controller.withIntent(new Intent(save).putExtra("com.fenraRex.extra.ONLY_IF_CHANGED", true))
                .startCommand(0, ++startId);
        Intent again = shadowOf(application).getNextStartedService();
        assertNotNull(again);
        assertEquals(AudioCacheSaver.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void sizeLimitDropsTheOldestEntryWithItsFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // A limit of one entry; the listener records the key, path and deleted flag of every entry
        // the map drops.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) ->
                reports.add(key + " " + path + " " + deleted));
        // The file is created in the map's own directory under the name the map would give it, so
        // the map can find and delete it.
        File file = new File(map.getDirectory(), map.createFileName(TRACK));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName(TRACK, file.getName());
        // Pinned, yet the check below shows it is still dropped when the limit is exceeded.
        map.setPinned(TRACK, true);

        // Adding a second key makes two entries against a limit of one, so the older entry goes.
        map.setStatus(StubServer.BASE_URL + "audio/remote_two.wav", CacheStatus.QUEUED);

        assertFalse(file.exists());
        assertFalse(map.isTracked(TRACK));
        assertEquals(1, reports.size());
        // One report: the old key, its file path, and true because the file was deleted.
        assertEquals(TRACK + " " + file.getPath() + " true", reports.get(0));
    }
}
