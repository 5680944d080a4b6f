package com.fenraRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Sends AudioCacheService its DOWNLOAD and DELETE intents and calls it as the bound screens do,
 * with downloads from the stub web server. The test plays the system's part for the services the
 * cache service starts, and waits for their local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String TRACK = StubServer.BASE_URL + "audio/remote_one.wav";
    private static final String CACHE_FILE = "audio_cache.dat";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private Application application;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "SAVED", "LOADED", "CANCELLED", "DELETED", "ERROR"}) {
            filter.addAction("com.fenraRex.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        startCacheService();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    private void startCacheService() {
        started.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Sends the cache service a DOWNLOAD or DELETE intent for the key. */
    private void send(String action, String key) {
        Intent intent = new Intent("com.fenraRex.AudioCache.action." + action, null,
                application, AudioCacheService.class);
        intent.putExtra("com.fenraRex.extra.FROM_URI", key);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Plays the system's part: each started service gets its intent, one instance per class. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                otherStarts.add(intent);
                continue;
            }
            ServiceController<? extends Service> serviceController = started.get(name);
            if (serviceController == null) {
                serviceController = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
                started.put(name, serviceController);
            }
            serviceController.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.fenraRex.AudioCache.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private Intent awaitBroadcast(String name) throws Exception {
        waitFor(() -> last(name) != null);
        return last(name);
    }

    private File download(String key) throws Exception {
        send("DOWNLOAD", key);
        Intent downloaded = awaitBroadcast("DOWNLOADED");
        return new File(downloaded.getStringExtra("com.fenraRex.extra.TO_PATH"));
    }

    @Test
    public void downloadWritesTheFileIntoTheCacheDirectory() throws Exception {
        File file = download(TRACK);

        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/remote_one.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(TRACK));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(TRACK).status);
        assertTrue(new File(service.getFilePath(service.getCacheItem(TRACK).fileName)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayOfACachedTrackPlaysWithoutHoldingTheForeground() throws Exception {
        download(TRACK);
        Intent play = new Intent("com.fenraRex.audio.action.PLAY", null, application,
                AudioService.class);
        PendingIntent playIntent = PendingIntent.getService(application, 1, play, 0);

        service.enqueueDownload(TRACK, false, true, playIntent);
        awaitBroadcast("ALREADY_IN_CACHE");
        runStartedServices();

        assertEquals(1, otherStarts.size());
        assertEquals("com.fenraRex.audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = download(TRACK);

        send("DELETE", TRACK);
        Intent deleted = awaitBroadcast("DELETED");

        assertEquals(file.getPath(), deleted.getStringExtra("com.fenraRex.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(TRACK));
    }

    @Test
    public void downloadOfAMissingUrlEndsInError() throws Exception {
        String key = StubServer.BASE_URL + "audio/missing.wav";
        send("DOWNLOAD", key);
        awaitBroadcast("ERROR");

        assertEquals(CacheStatus.ERROR, service.getCacheItem(key).status);
        assertFalse(service.isCached(key));
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void downloadOfAnHtmlPageIsRefused() throws Exception {
        String key = StubServer.BASE_URL + "7.html";
        send("DOWNLOAD", key);
        awaitBroadcast("ERROR");

        assertEquals(CacheStatus.ERROR, service.getCacheItem(key).status);
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void cancelDuringADownloadEndsCancelledWithNoFile() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Sends part of the body, then the rest only once the test has cancelled.
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    in.read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n"
                            + "Content-Length: 20000\r\n\r\n").getBytes("US-ASCII"));
                    out.write(new byte[10000]);
                    out.flush();
                    cancelled.await(20, TimeUnit.SECONDS);
                    out.write(new byte[10000]);
                } catch (Exception e) {
                    // the download sees the broken connection
                }
            });
            thread.start();
            String key = "http://127.0.0.1:" + server.getLocalPort() + "/slow.wav";
            send("DOWNLOAD", key);
            NotificationManager notifications = (NotificationManager)
                    application.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> progressOf(notifications) > 0);
            Notification notice = shadowOf(notifications).getNotification(
                    R.id.audio_download_notification);
            assertEquals(20000, notice.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(CacheStatus.DOWNLOADING, service.getCacheItem(key).status);
            String path = service.getFilePath(key);

            service.cancelDownload(key);
            runStartedServices();
            cancelled.countDown();
            waitFor(() -> service.getCacheItem(key).status == CacheStatus.CANCELLED);
            thread.join();

            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertFalse(service.isCached(key));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    private static int progressOf(NotificationManager notifications) {
        Notification notice = shadowOf(notifications).getNotification(
                R.id.audio_download_notification);
        return (notice == null) ? 0 : notice.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    @Test
    public void cachedEntryIsKnownAfterTheServicesStartAnew() throws Exception {
        service.selectCache(CACHE_FILE);
        File file = download(TRACK);
        awaitBroadcast("SAVED");
        controller.destroy();
        // a new process: no map is registered any more
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        broadcasts.clear();

        startCacheService();
        service.selectCache(CACHE_FILE);
        awaitBroadcast("LOADED");

        assertTrue(service.isCached(TRACK));
        assertEquals(file.getPath(), service.getFilePath(service.getCacheItem(TRACK).fileName));
    }

    @Test
    public void sizeLimitDropsTheOldestEntryWithItsFile() throws Exception {
        List<String> reports = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) ->
                reports.add(key + " " + path + " " + deleted));
        File file = new File(map.getDirectory(), map.createFileName(TRACK));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName(TRACK, file.getName());
        map.setPinned(TRACK, true);

        map.setStatus(StubServer.BASE_URL + "audio/remote_two.wav", CacheStatus.QUEUED);

        assertFalse(file.exists());
        assertFalse(map.isTracked(TRACK));
        assertNotNull(reports);
        assertEquals(1, reports.size());
        assertEquals(TRACK + " " + file.getPath() + " true", reports.get(0));
    }
}
