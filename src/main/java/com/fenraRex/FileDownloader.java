/*
 * Each start intent that is not a CANCEL becomes a Download record. The record is added to the
 * shared downloads list and handed to a single worker thread, which runs download() and then
 * removes it. Every read or change of that list is synchronized on the list itself. The cancelled
 * flag is the only field the main thread writes after queueing, through CANCEL or onDestroy, and
 * the worker polls it. The service stops itself once the list is empty.
 */
package com.fenraRex;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download after another, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR through local broadcasts. The data goes to a ".part"
 * file first, which is renamed to TO_PATH when complete and deleted otherwise. A response whose
 * MIME type is listed in UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action stops the
 * downloads of FROM_URI that were queued before its TIMESTAMP.
 */
public class FileDownloader extends Service {

    /**
     * One queued download and the extras it reports back.
     */
    static class Download {
        String uri;
        String toPath;
        String acceptHeader;
        String cacheFilename;
        /**
         * Compared with a CANCEL's TIMESTAMP. Its default of 0 means a request sent without one is
         * matched by any cancel whose timestamp is 0 or more.
         */
        long timestamp;
        boolean autoplay;
        boolean overwrite;
        PendingIntent autoplayIntent;
        ArrayList<String> unacceptableTypes;
        /**
         * Volatile because the main thread sets it without the worker's cooperation, and the
         * worker reads it outside any lock between buffer reads.
         */
        volatile boolean cancelled;
    }

    /**
     * Holds every download from queueing until its worker run ends, so a CANCEL can reach both
     * queued and running downloads.
     */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * A single thread runs the downloads one at a time, in submission order.
     */
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread reads it. The worker passes it to stopSelf(int), which
     * only stops the service if no newer start command has arrived.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before branching, so a CANCEL also counts as the latest start for the worker's
        // later stopSelf.
        this.lastStartId = startId;
        if ("com.fenraRex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.fenraRex.extra.FROM_URI");
            // Without TIMESTAMP the default matches every queued download of the uri. With 150,
            // downloads stamped 100 and 150 are flagged and one stamped 200 is not.
            long timestamp = intent.getLongExtra("com.fenraRex.extra.TIMESTAMP", Long.MAX_VALUE);
            synchronized (this.downloads) {
                for (Download download : this.downloads) {
                    if (download.uri.equals(uri) && (download.timestamp <= timestamp)) {
                        download.cancelled = true;
                    }
                }
                // A CANCEL arriving when nothing is queued would otherwise leave the service
                // started with no worker left to stop it.
                if (this.downloads.isEmpty()) {
                    this.stopSelf(startId);
                }
            }
        } else {
            final Download download = new Download();
            download.uri = intent.getStringExtra("com.fenraRex.extra.FROM_URI");
            download.toPath = intent.getStringExtra("com.fenraRex.extra.TO_PATH");
            download.acceptHeader = intent.getStringExtra("com.fenraRex.extra.ACCEPT_HEADER");
            download.cacheFilename = intent.getStringExtra(
                    "com.fenraRex.extra.AUDIO_CACHE_FILENAME");
            download.timestamp = intent.getLongExtra("com.fenraRex.extra.TIMESTAMP", 0);
            download.autoplay = intent.getBooleanExtra("com.fenraRex.extra.AUTOPLAY", false);
            download.overwrite = intent.getBooleanExtra("com.fenraRex.extra.OVERWRITE", false);
            download.autoplayIntent = intent.getParcelableExtra(
                    "com.fenraRex.extra.AUTOPLAY_INTENT");
            download.unacceptableTypes = intent.getStringArrayListExtra(
                    "com.fenraRex.extra.UNACCEPTABLE_MIME_TYPES");
            // Added to the list before it is submitted, so a CANCEL that arrives while the
            // download still waits in the executor can find and flag it.
            synchronized (this.downloads) {
                this.downloads.add(download);
            }
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    FileDownloader.this.download(download);
                    // Removal and the emptiness check share one lock with onStartCommand, so a
                    // download added in between keeps the service running.
                    synchronized (FileDownloader.this.downloads) {
                        FileDownloader.this.downloads.remove(download);
                        if (FileDownloader.this.downloads.isEmpty()) {
                            FileDownloader.this.stopSelf(FileDownloader.this.lastStartId);
                        }
                    }
                }
            });
        }
        // After the process is killed the service is not recreated, and downloads still queued are
        // dropped without any broadcast.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs on the download thread and ends with exactly one of DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Download download) {
        // A download flagged while queued ends here, with no DOWNLOADING broadcast before its
        // CANCELLED.
        if (download.cancelled) {
            this.broadcast("CANCELLED", download);
            return;
        }
        Intent downloading = this.broadcastIntent("DOWNLOADING", download);
        downloading.putExtra("com.fenraRex.extra.TO_PATH", download.toPath);
        this.broadcastManager.sendBroadcast(downloading);
        File target = new File(download.toPath);
        // An existing file that must not be overwritten is reported as DOWNLOADED without opening
        // a connection.
        if (target.exists() && !download.overwrite) {
            this.broadcastDownloaded(download);
            return;
        }
        // Bytes go to the sibling ".part" file, so TO_PATH appears only through the rename after a
        // complete read.
        File part = new File(download.toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.uri).openConnection();
            if (download.acceptHeader != null) {
                connection.setRequestProperty("Accept", download.acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                this.broadcastError(download, "HTTP " + code + " " + download.uri);
                return;
            }
            String type = connection.getContentType();
            if ((type != null) && (download.unacceptableTypes != null)) {
                // Keeps the bare MIME type. For example, "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so listed types must be lower case to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (download.unacceptableTypes.contains(mimeType)) {
                    this.broadcastError(download, "Unacceptable type " + mimeType);
                    return;
                }
            }
            // getContentLength returns -1 when the length is unknown, so receivers then see a
            // TOTAL_BYTES of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk report at once. Later reports come at least 500
            // ms apart.
            long lastReport = 0;
            File dir = part.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read, so a cancel stops the transfer within
                // one 8 KB buffer.
                while (!download.cancelled && ((count = in.read(buffer)) > 0)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        this.broadcastProgress(download, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (download.cancelled) {
                part.delete();
                this.broadcast("CANCELLED", download);
            } else if (part.renameTo(target)) {
                // The read loop throttles PROGRESS, so this final report makes sure receivers see
                // the full byte count before DOWNLOADED.
                this.broadcastProgress(download, done, total);
                this.broadcastDownloaded(download);
            } else {
                part.delete();
                this.broadcastError(download, "Unable to write " + download.toPath);
            }
        } catch (IOException e) {
            // A failure partway leaves no ".part" behind. A cancel that broke the read shows up as
            // an IOException and is reported as CANCELLED, not ERROR.
            part.delete();
            if (download.cancelled) {
                this.broadcast("CANCELLED", download);
            } else {
                this.broadcastError(download, e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries the uri and cache filename, so receivers can match it to their
     * request.
     */
    private Intent broadcastIntent(String name, Download download) {
        Intent intent = new Intent("com.fenraRex.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.AUDIO_CACHE_FILENAME", download.cacheFilename);
        intent.putExtra("com.fenraRex.extra.FROM_URI", download.uri);
        return intent;
    }

    private void broadcast(String name, Download download) {
        this.broadcastManager.sendBroadcast(this.broadcastIntent(name, download));
    }

    private void broadcastProgress(Download download, long done, long total) {
        Intent intent = this.broadcastIntent("PROGRESS", download);
        intent.putExtra("com.fenraRex.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.fenraRex.extra.TOTAL_BYTES", total);
        intent.putExtra("com.fenraRex.extra.TO_PATH", download.toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Download download) {
        Intent intent = this.broadcastIntent("DOWNLOADED", download);
        intent.putExtra("com.fenraRex.extra.TO_PATH", download.toPath);
        intent.putExtra("com.fenraRex.extra.AUTOPLAY", download.autoplay);
        if (download.autoplayIntent != null) {
            intent.putExtra("com.fenraRex.extra.AUTOPLAY_INTENT", download.autoplayIntent);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Download download, String message) {
        Intent intent = this.broadcastIntent("ERROR", download);
        intent.putExtra("com.fenraRex.extra.ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloads still queued end as CANCELLED.
     */
    @Override
    public void onDestroy() {
        // shutdown() still runs tasks that were already submitted. Each flagged download then
        // reports CANCELLED, and a running one stops at its next read.
        synchronized (this.downloads) {
            for (Download download : this.downloads) {
                download.cancelled = true;
            }
        }
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only through started intents.
        return null;
    }
}
