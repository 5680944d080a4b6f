/*
 * Keeps one in-memory AudioCacheMap of downloaded audio items as the current cache and drives the
 * services that fill and persist it: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read named cache files, and AudioCacheUpdater records downloads for a
 * cache file that is no longer current. Requests arrive through onStartCommand intents or direct
 * calls from bound clients. Results come back as local broadcasts to four inner receivers, which
 * update item status, the pendingDownloads set and the activeDownloads counter, then rebroadcast
 * AudioCache.broadcast.* events. A static filename-to-map registry passes maps between these
 * steps. When the counter falls to zero, the service saves the current cache if it changed and
 * leaves the foreground.
 */
package com.fenraRex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fenraRex.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the intents handled in onStartCommand, and as a bound
 * one, since onBind returns a ServiceBinder built from this instance. Bound clients therefore call
 * the public final methods directly, and those calls change the same fields that the broadcast
 * receivers below change.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Handles the five FileDownloader broadcasts. A broadcast belongs to the current cache when
     * its cache filename equals currentFilename or the current map tracks its key. All other
     * broadcasts are dropped, except DOWNLOADED, which is passed to AudioCacheUpdater so that the
     * named cache file can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This filename is the AUDIO_CACHE_FILENAME that enqueueDownload put on the request,
            // so it is the currentFilename at the moment the download was queued.
            String file = intent.getStringExtra(
                    "com.fenraRex.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while currentFilename was "a" gives false once
            // selectCache has switched to "b", and also when the extra is missing. In that case
            // only isTracked can still claim the key.
            final boolean forCurrentFile = (file != null) &&
                    file.equals(AudioCacheService.this.currentFilename);
            // activeDownloads is not raised here. Only startDownloadForeground raises it.
            // markPending adds to a set, so a repeated DOWNLOADING for the same key leaves one
            // entry.
            if ("com.fenraRex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(
                        "com.fenraRex.extra.FROM_URI");
                // A missing or empty key drops the broadcast, in this branch and in each branch
                // below.
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrentFile ||
                            AudioCacheService.this.currentCache.isTracked(key)) {
                        String destFile = intent.getStringExtra(
                                "com.fenraRex.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setStatus(key,
                                CacheStatus.DOWNLOADING);
                        AudioCacheService.this.markPending(key);
                        AudioCacheService.this.broadcastDownloading(key, destFile);
                    }
                }
            }
            if ("com.fenraRex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.fenraRex.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    boolean pending = false;
                    if (forCurrentFile ||
                            AudioCacheService.this.currentCache.isTracked(key)) {
                        final String destFile = intent.getStringExtra(
                                "com.fenraRex.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setPinned(key, true);
                        AudioCacheService.this.currentCache.setStatus(key, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.fenraRex.extra.AUTOPLAY", false);
                        // The flag and the PendingIntent are read from this broadcast's extras;
                        // enqueueDownload puts extras with the same names on its request. Sending
                        // happens after the status is set to DOWNLOADED.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.fenraRex.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                        }
                        // Read before the key leaves pendingDownloads, because isPending is false
                        // once it has been removed. forCurrentFile forces the count down even for a
                        // key that was never marked pending.
                        pending = forCurrentFile || AudioCacheService.this.isPending(key);
                        // A null set means nothing is pending. Dropping the set when it becomes
                        // empty keeps that meaning true, and markPending creates a new set on the
                        // next download.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // The DOWNLOADED event goes out for every handled key, whether or not it
                        // was counted as pending.
                        AudioCacheService.this.broadcastDownloaded(key, destFile);
                        // Example: two queued downloads make activeDownloads 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, which saves the cache if it changed and removes the foreground
                        // notification. The clamp resets any negative count to 0.
                        if (pending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // When the current map tracks the key but the request came from another cache
                    // file, both blocks run: the map was updated above, and here the other cache
                    // file gets the update too.
                    if (!forCurrentFile) {
                        String destFile = intent.getStringExtra(
                                "com.fenraRex.extra.TO_PATH");
                        // A broadcast without a cache filename, key or destination path is not
                        // forwarded. A null file always lands here, because forCurrentFile is
                        // false for it.
                        if ((file != null) && (!file.isEmpty())
                                && (key != null) && (!key.isEmpty())
                                && (destFile != null) && (!destFile.isEmpty())) {
                            // Update the cache file.
                            Intent updateIntent = new Intent(
                                    "com.fenraRex.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The copy also carries AUTOPLAY and AUTOPLAY_INTENT, which
                                // AudioCacheUpdaterReceiver reads on SAVED. The puts below run
                                // after the copy, so their values win over any extra with the same
                                // name.
                                updateIntent.putExtras(intent.getExtras()); // propagate any extras from the original intent
                            }
                            updateIntent.putExtra("com.fenraRex.extra.AUDIO_CACHE_FILENAME",
                                    file);
                            updateIntent.putExtra("com.fenraRex.extra.KEY",
                                    key);
                            updateIntent.putExtra("com.fenraRex.extra.PATH",
                                    destFile);
                            // ContextCompat calls startForegroundService on API 26 and later, and
                            // startService on older releases.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Only updates the foreground notification's text and bar. It changes no cache status
            // and sends no broadcast.
            if ("com.fenraRex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(
                        "com.fenraRex.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrentFile ||
                            AudioCacheService.this.currentCache.isTracked(key)) {
                        long progress = intent.getLongExtra(
                                "com.fenraRex.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.fenraRex.extra.TOTAL_BYTES", 0);
                        String destFile = intent.getStringExtra(
                                "com.fenraRex.extra.TO_PATH");
                        // The text shows only the last path segment. Example: "/data/cache/a1.mp3"
                        // gives "a1.mp3". Backslash is tried only when there is no '/'. A path
                        // with neither separator is shown whole, and a null path gives empty text.
                        String message = "";
                        if (destFile != null) {
                            int sepPos = destFile.lastIndexOf('/');
                            if (sepPos < 0) {
                                sepPos = destFile.lastIndexOf('\\');
                            }
                            if (sepPos >= 0) {
                                message = destFile.substring(sepPos+1);
                            } else {
                                message = destFile;
                            }
                        }
                        NotificationCompat.Builder builder =
                                AudioCacheService.this.getNotificationBuilder();
                        builder.setContentText(message);
                        // Arguments are max, current and indeterminate. Example: total 4000000 and
                        // progress 1000000 fill a quarter of the bar.
                        builder.setProgress((int)total, (int)progress, false);
                        Notification notice = builder.build();
                        // This uses the same id as startForeground, so it replaces the foreground
                        // notification instead of posting a second one.
                        AudioCacheService.this.notificationManager.notify(
                                R.id.audio_download_notification, notice);
                    }
                }
            }
            // A cancel sends no AudioCache event of its own here. It only sets the CANCELLED
            // status and releases the pending entry and counter, in the same way as the end of
            // DOWNLOADED.
            if ("com.fenraRex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.fenraRex.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrentFile ||
                            AudioCacheService.this.currentCache.isTracked(key)) {
                        AudioCacheService.this.currentCache.setStatus(key, CacheStatus.CANCELLED);
                        boolean pending = forCurrentFile || AudioCacheService.this.isPending(key);
                        if (pending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            // On ERROR the key always gets the ERROR status. The key and counter are released only
            // when it was pending or came from the current file, just like CANCELLED.
            if ("com.fenraRex.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.fenraRex.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrentFile ||
                            AudioCacheService.this.currentCache.isTracked(key)) {
                        AudioCacheService.this.currentCache.setStatus(key, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.fenraRex.extra.ERROR_MESSAGE");
                        // A non-empty message goes out in the ERROR_MESSAGE extra of the ERROR
                        // broadcast, with the key in FILE. Otherwise broadcastError sends an empty
                        // FILE.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.fenraRex.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fenraRex.extra.FILE", key);
                            errorIntent.putExtra("com.fenraRex.extra.ERROR_MESSAGE", errorMessage);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean pending = forCurrentFile || AudioCacheService.this.isPending(key);
                        if (pending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result counts only when its filename equals
     * savingFilename, so results for an earlier save are ignored. Each counted result clears
     * savingFilename and starts the load waiting in pendingFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenraRex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.fenraRex.extra.FILENAME");
                if ((file != null) && file.equals(AudioCacheService.this.savingFilename)) {
                    // Only a successful save advances lastSavedTime, to the time the save started:
                    // a change made while the saver was writing stays unsaved. After a cancelled
                    // or failed save, hasUnsavedChanges stays true.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(file);
                    // Clearing this lets startSaver write the same file again. startSaver skips
                    // any filename equal to savingFilename.
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.pendingFilename != null) &&
                            (AudioCacheService.this.pendingFilename.length() > 0)) {
                        // startLoading clears pendingFilename itself when it starts the load. The
                        // next line matters when the load was skipped because that file was
                        // already loading. Example: pending "x" while loadingFilename is "x"
                        // starts nothing, and the name is still cleared.
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.fenraRex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.fenraRex.extra.FILENAME");
                if ((file != null) && file.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.pendingFilename != null) &&
                            (AudioCacheService.this.pendingFilename.length() > 0)) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.fenraRex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.fenraRex.extra.FILENAME");
                if ((file != null) && file.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.pendingFilename != null) &&
                            (AudioCacheService.this.pendingFilename.length() > 0)) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request. Plain loads come from
     * startLoading and make the loaded map current. Merge-and-delete loads come from loadAndMerge
     * and fold another cache file into the current one, then delete that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenraRex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.fenraRex.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.fenraRex.extra.MERGE_AND_DELETE", false);
                    // In the merge-and-delete path, the loaded map for the other file takes over
                    // as the current map under currentFilename. The source file is deleted, marked
                    // not found and removed from the registry.
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if ((file != null) && (file.length() > 0) &&
                                (!file.equals(AudioCacheService.this.currentFilename))) {
                            // The loaded map is found in the static registry by filename. If
                            // nothing is registered under that name, nothing changes and no LOADED
                            // event is sent.
                            final AudioCacheMap audioCache = AudioCacheService.getCacheMap(file);
                            if (audioCache != null) {
                                audioCache.deleteCallback = AudioCacheService.this.cacheCallback;
                                audioCache.statusListener = AudioCacheService.this.cacheStatusListener;

                                if (audioCache != AudioCacheService.this.currentCache) {
                                    if (AudioCacheService.this.currentCache != null) {
                                        // The loaded map replaces currentCache on the next
                                        // statement, so the old current map's entries stay only
                                        // through this merge call.
                                        audioCache.merge(AudioCacheService.this.currentCache);
                                    }
                                }
                                AudioCacheService.this.currentCache = audioCache;
                                deleted = true;
                                // The registry entry for the current filename now points at the
                                // merged map. The entry under the merged file's name is removed
                                // further down.
                                AudioCacheService.registerCacheMap(
                                        AudioCacheService.this.currentFilename,
                                        AudioCacheService.this.currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is ignored.
                                File memoryCacheFile = AudioCacheService.this.getFileStreamPath(file);
                                String path = memoryCacheFile.getAbsolutePath();
                                if (memoryCacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // The persisted mark makes isMarkedNotFound true for this name, so
                                // later loadAndMerge calls skip it, also after a restart.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);
                                if ((file != null) && (file.length() > 0) &&
                                        (AudioCacheService.cacheMaps != null)) {
                                    AudioCacheService.cacheMaps.remove(file);
                                }
                            }
                        }
                        if (deleted) {
                            // Raising lastChangeTime makes hasUnsavedChanges true, so the merged
                            // map is written at the next saveCurrentCache.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else {
                        // A plain result counts only for the file that is current now. The
                        // registry holds the loaded map, so switchCache merges the current map
                        // into it. If the registry entry is still the current map itself,
                        // switchCache only reattaches the callbacks.
                        if (file.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheService.this.switchCache(file, true);
                            if (file.equals(
                                    AudioCacheService.this.pendingFilename)) {
                                AudioCacheService.this.pendingFilename = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("com.fenraRex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Load results are matched against loadingFilename, as save results are matched
                // against savingFilename.
                String file = intent.getStringExtra("com.fenraRex.extra.FILENAME");
                if ((file != null) && file.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.fenraRex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.fenraRex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.fenraRex.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is only recorded, so later loadAndMerge calls skip
                // it. No event is broadcast. A missing file for a plain load becomes a generic
                // ERROR event.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else {
                    if ((file != null) && file.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.fenraRex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.fenraRex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.fenraRex.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored. The file is not marked not
                // found, so a later loadAndMerge asks for it again.
                if (!mergeAndDelete) {
                    if ((file != null) && file.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver forwards for
     * downloads queued under another cache filename.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenraRex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenraRex.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String destFile = intent.getStringExtra("com.fenraRex.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.fenraRex.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.fenraRex.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }
                    // For a key that the current map neither tracks nor received for its current
                    // file, this is where the pending entry and counter are released. A key the
                    // downloader receiver already released is no longer pending, so here it only
                    // gets a second DOWNLOADED event, with no count change.
                    boolean pending = AudioCacheService.this.isPending(key);
                    if (pending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, destFile);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, destFile);
                    }
                }
            } else if ("com.fenraRex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenraRex.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // CANCELLED and ERROR from the updater send no event. They release only a key
                    // that is still pending.
                    boolean pending = AudioCacheService.this.isPending(key);
                    if (pending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenraRex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenraRex.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean pending = AudioCacheService.this.isPending(key);
                    if (pending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so it outlives any single service instance and is shared through registerCacheMap
     * and getCacheMap. It stays null until the first registration creates a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * An empty string stands for the unnamed cache. saveCurrentCache cannot persist that cache,
     * because startSaver ignores empty names.
     */
    private String currentFilename = "";
    /**
     * Name of the file being saved, with "" for none. It is null until onCreate registers the
     * saver receiver.
     */
    private String savingFilename;
    /**
     * Name of the file being loaded, with "" for none. It is null until onCreate registers the
     * loader receiver.
     */
    private String loadingFilename;
    /**
     * A load waiting for a save to finish. The saver receiver starts it once the save ends in any
     * way.
     */
    private String pendingFilename = "";
    /**
     * Both times are wall-clock milliseconds. lastChangeTime moves on every status change and
     * after loads. lastSavedTime moves only on a successful save.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /** When the running save was started. */
    private long saveStartTime;
    /**
     * Number of downloads started by enqueueDownload and not yet finished, cancelled or failed.
     * The service stays in the foreground while it is above zero.
     */
    private int activeDownloads;

    /**
     * Keys of downloads in flight. It is null rather than empty when nothing is pending, and
     * enqueueDownload uses it to refuse duplicate requests.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each notification starts from the last update's settings.
     * enqueueDownload clears the text before building.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in the constructor, replaced by switchCache and by merge-and-delete loads, and set to
     * null in onDestroy. The public accessors check for null because of that last case.
     */
    private AudioCacheMap currentCache;
    private StatusListener statusListener;
    /**
     * Attached as the statusListener of every map that becomes current, so status changes in any
     * of them reach this service.
     */
    private StatusListener cacheStatusListener;

    private AudioCacheMap.DeleteCallback cacheCallback;

    /**
     * Only objects are built here. The getString call inside the delete callback runs later, after
     * the service context is attached. The first map gets its status listener in onCreate, not
     * here.
     */
    public AudioCacheService() {
        this.currentFilename = "";
        this.pendingFilename = "";
        this.cacheCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String key, String path, boolean deleted) {
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(key,
                            AudioCacheService.this.getString(
                                    R.string.unable_to_delete_file, path));
                }
            }
        };
        this.currentCache = new AudioCacheMap(getDefaultCacheSize(),
                this.cacheCallback);
        // Every status change counts as an unsaved change. Example: QUEUED set by enqueueDownload
        // at time 5000, after a save started at 4000, makes hasUnsavedChanges true.
        this.cacheStatusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheStatus status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatusChange(status, key);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before the receivers below are registered and before any broadcast
        // method runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id "audio_cache" matches the one
        // getNotificationBuilder uses. Low importance without lights or vibration keeps progress
        // updates quiet, and the channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces the EMPTY map so that downloads always have a real map to write into.
        if ((this.currentCache == null) ||
                (this.currentCache == AudioCacheMap.EMPTY)) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(),
                    this.cacheCallback);
        }
        this.currentCache.statusListener = this.cacheStatusListener;

        // Each receiver is registered only while its field is null. This pairs with onDestroy,
        // which unregisters each receiver and sets its field back to null.
        if (this.downloaderReceiver == null) {
            // Register a receiver to watch for download events.
            IntentFilter filter = new IntentFilter(
                    "com.fenraRex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenraRex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenraRex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenraRex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenraRex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            // Register a receiver to watch for cache save events.
            IntentFilter filter = new IntentFilter(
                    "com.fenraRex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenraRex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenraRex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            // Register a receiver to watch for cache load events.
            IntentFilter filter = new IntentFilter(
                    "com.fenraRex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenraRex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenraRex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenraRex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            // Register a receiver to watch for cache update events.
            IntentFilter filter = new IntentFilter(
                    "com.fenraRex.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenraRex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenraRex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart the service with a null intent
        // after killing it.
        String action = intent.getAction();
        if (action.equals("com.fenraRex.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.fenraRex.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.fenraRex.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. When both are empty,
            // startSaver receives the empty value and starts nothing.
            boolean useCurrent = ((filename == null) || (filename.length() == 0)) &&
                    (this.currentFilename != null) && (this.currentFilename.length() > 0);
            if (useCurrent) {
                filename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.fenraRex.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only if
            // something changed after the last successful save began.
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.fenraRex.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.fenraRex.extra.FILENAME");
            // This uses the same fallback to currentFilename as SAVE_CACHE.
            boolean useCurrent = ((filename == null) || (filename.length() == 0)) &&
                    (this.currentFilename != null) && (this.currentFilename.length() > 0);
            if (useCurrent) {
                filename = this.currentFilename;
            }
            this.startLoading(filename);
        } else if (action.equals("com.fenraRex.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.fenraRex.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.fenraRex.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenraRex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenraRex.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.fenraRex.extra.AUTOPLAY_INTENT");
            // The enqueue result is not reported back. Callers learn the outcome from the
            // DOWNLOADING, ALREADY_IN_CACHE or status broadcasts.
            this.enqueueDownload(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.fenraRex.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.fenraRex.extra.FROM_URI");
            this.deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each successful enqueue calls this once, and the receivers make the matching decrements. The
     * same notification id is reused, so repeated calls keep a single notification.
     */
    private void startDownloadForeground(Notification notice) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notice);
    }

    /**
     * Used when the download count reaches zero and on destroy. An unchanged cache is not
     * rewritten.
     */
    private void saveCurrentCache() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * Unlike saveCurrentCache, this does not check hasUnsavedChanges.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.currentCache);
    }

    /**
     * The map is registered under the filename before the saver starts. A request for the file
     * already being saved is dropped, not queued. saveStartTime becomes lastSavedTime only when
     * SAVED arrives.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(this.savingFilename)) {
                // Start a service to do the serialization.
                Intent intent = new Intent(AudioCacheService.this,
                        AudioCacheSaver.class);
                registerCacheMap(filename, cache);
                intent.putExtra("com.fenraRex.extra.FILENAME", filename);
                this.savingFilename = filename;
                this.saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * A request for the file already loading is skipped. The loader runs as a plain started
     * service. Its result reaches AudioCacheLoaderReceiver, which takes it only when the file is
     * still current.
     */
    final void startLoading(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this,
                        AudioCacheLoader.class);
                intent.putExtra("com.fenraRex.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                if (filename.equals(this.pendingFilename)) {
                    this.pendingFilename = "";
                }
            }
        }
    }

    /**
     * Passing a null map removes the entry for that name. An empty or null filename is ignored.
     */
    public static void registerCacheMap(String filename,
                                        AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cache != null) {
                    AudioCacheService.cacheMaps.put(filename,
                            cache);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, or for an unregistered file.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap audioCache = null;
        if ((filename != null) && (filename.length() > 0) && (AudioCacheService.cacheMaps != null)) {
            audioCache = AudioCacheService.cacheMaps.get(filename);
        }
        return audioCache;
    }

    /**
     * The filename must not be null, since its length is read first. Files marked not found and
     * the current file are skipped. The result arrives as a LOADED broadcast with
     * MERGE_AND_DELETE.
     */
    public final void loadAndMerge(String filename) {
        if ((filename.length() > 0) &&
                (!AudioCacheService.isMarkedNotFound(this, filename)) &&
                (!filename.equals(this.currentFilename))) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.fenraRex.extra.FILENAME", filename);
            intent.putExtra("com.fenraRex.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * Called before leaving a named cache. It saves unconditionally, because saveCache does not
     * check for changes.
     */
    private void persistCurrent() {
        AudioCacheService.registerCacheMap(this.currentFilename,
                this.currentCache);
        this.saveCache(this.currentFilename);
    }

    /**
     * If nothing is registered under the name, a fresh empty map is registered, made current and
     * filled by a load. When that load finishes, the loader receiver calls back here with merge
     * set to true. If a map is registered, it is reused and optionally absorbs the current map.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
        if (audioCache == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(),
                    this.cacheCallback);
            this.currentCache.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCacheMap(filename,
                    this.currentCache);
            this.startLoading(filename);
        } else {
            audioCache.deleteCallback = this.cacheCallback;
            audioCache.statusListener = this.cacheStatusListener;
            if (merge && (this.currentCache != null) &&
                    (audioCache != this.currentCache)) {
                audioCache.merge(this.currentCache);
            }
            this.currentCache = audioCache;
        }
        this.currentFilename = filename;
    }

    /**
     * Example: unnamed current cache, select "a": merge is true and nothing is persisted. Current
     * "a", select "b": "a" is saved, then the service switches without merging. Selecting "a"
     * again does nothing. With currentCache null, it switches without merging.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            boolean changing = true;
            boolean merge = false;
            if (this.currentCache != null) {
                if (filename.equals(this.currentFilename)) {
                    changing = false;
                } else {
                    // Without a current file name the unnamed cache is merged into the selected one.
                    boolean eagerMerge = (this.currentFilename == null) || (this.currentFilename.length() <= 0);
                    if (eagerMerge) {
                        merge = true;
                    } else {
                        this.persistCurrent();
                    }
                }
            }
            if (changing) {
                this.switchCache(filename, merge);
            }
        }
    }

    /**
     * Example: a change at 1000 and a save started at 1500 give false; a new change at 2000 gives
     * true. The comparison is strict, so a change in the same millisecond as the save's start
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (this.lastChangeTime > this.lastSavedTime);
    }

    /**
     * Created lazily, which keeps the rule that an empty pending set is stored as null.
     */
    private void markPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * A null key is reported as not pending.
     */
    final boolean isPending(String key) {
        return (this.pendingDownloads != null) &&
                (key != null) && this.pendingDownloads.contains(key);
    }

    /**
     * Queues without overwrite or autoplay and returns the same result as enqueueDownload.
     */
    public final boolean queueDownload(String key) {
        return this.enqueueDownload(key, false, false, null);
    }

    /**
     * The notification shows an ongoing service entry with the download icon. setOnlyAlertOnce
     * keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    // An item that is already being downloaded is not enqueued a second time.
    public final boolean enqueueDownload(String key,
                                         boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the key is already pending, already cached with its file present, or
        // newly queued. Returns false for a null or empty key, a null map, or caching disabled
        // with the file not at hand.
        boolean success = false;
        if (this.isPending(key)) {
            success = true;
        } else {
            NotificationCompat.Builder builder = this.getNotificationBuilder();
            builder.setContentText("");
            Notification notice = builder.build();
            if (this.currentCache != null) {
                if ((key != null) && (key.length() > 0)) {
                    // Don't download if already in cache.
                    if (!overwrite && this.currentCache.isCached(key)) {
                        String filename = this.currentCache.getFilePath(key);
                        File file = new File(filename);
                        if (file.exists()) {
                            this.currentCache.setStatus(key, CacheStatus.READY);
                            this.broadcastAlreadyInCache(key, filename);
                            if (autoplay && (autoplayIntent != null)) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                            success = true;
                        }
                    }
                    if (!success) {
                        if (CacheSettings.isEnabled()) {
                            this.currentCache.setStatus(key, CacheStatus.QUEUED);
                            // The directory is created before the downloader writes into it. The
                            // mkdirs result is not checked.
                            File cacheDirFile = new File(this.currentCache.getDirectory());
                            cacheDirFile.mkdirs();
                            // The new name is stored in the map first, so getFilePath below
                            // returns the full target path for TO_PATH.
                            String path = this.currentCache.createFileName(key);
                            this.currentCache.setFileName(key, path);
                            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                            intent.putExtra("com.fenraRex.extra.FROM_URI", key);
                            intent.putExtra("com.fenraRex.extra.TO_PATH",
                                    this.currentCache.getFilePath(key));
                            intent.putExtra("com.fenraRex.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.fenraRex.extra.AUTOPLAY", autoplay);
                            // The receivers compare this name with currentFilename to tell whether
                            // a result belongs to the cache that is current when it arrives.
                            intent.putExtra("com.fenraRex.extra.AUDIO_CACHE_FILENAME",
                                    this.currentFilename);
                            intent.putExtra("com.fenraRex.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                intent.putExtra("com.fenraRex.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                            }
                            intent.putExtra("com.fenraRex.extra.OVERWRITE", overwrite);
                            ArrayList<String> unacceptableTypes = new ArrayList<>();
                            unacceptableTypes.add("text/html");
                            intent.putStringArrayListExtra(
                                    "com.fenraRex.extra.UNACCEPTABLE_MIME_TYPES",
                                    unacceptableTypes);
                            // The downloader starts before the count is raised and the key marked
                            // pending. Its broadcasts are delivered later on the main thread.
                            startService(intent);
                            this.startDownloadForeground(notice);
                            this.markPending(key);
                            success = true;
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The CANCELLED broadcast that follows
     * releases the counter and pending entry.
     */
    public final void cancelDownload(String key) {
        if (this.currentCache != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheStatus status = this.currentCache.getStatus(key);
                if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
                    final Intent intent = new Intent("com.fenraRex.FileDownloader.action.CANCEL", null,
                            this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.fenraRex.extra.FROM_URI", key);
                    // Pass current timestamp at the time the intent is sent.
                    intent.putExtra("com.fenraRex.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.fenraRex.extra.AUDIO_CACHE_FILENAME",
                            this.currentFilename);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the key is cached and caching is enabled, before the asynchronous
     * delete finishes and even for an empty path. A file already gone is reset to READY at once,
     * without a DELETED event.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean success = false;
        if ((this.currentCache != null) &&
                (key != null) && (key.length() > 0) &&
                CacheSettings.isEnabled() &&
                this.currentCache.isCached(key)) {
            final String filename = this.currentCache.getFilePath(key);
            if ((filename != null) && (filename.length() > 0)) {
                File file = new File(filename);
                if (file.exists()) {
                    // The map is kept for the callback: onDestroy clears currentCache.
                    final AudioCacheMap cache = this.currentCache;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                cache.setPinned(key, false);
                                cache.setStatus(key,
                                        CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(key, filename);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key,
                                        AudioCacheService.this.getString(
                                                R.string.unable_to_delete_file, filename));
                            }
                        }
                    }).execute(filename);
                } else {
                    this.currentCache.setPinned(key, false);
                    this.currentCache.setStatus(key, CacheStatus.READY);
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * This accessor and those below fall back to "", false, CacheItem.empty() or no action once
     * onDestroy has cleared currentCache.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (this.currentCache != null) {
            path = this.currentCache.getDirectory();
        }
        return path;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (this.currentCache != null) {
            item = this.currentCache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isTracked(String key) {
        boolean isTracked = false;
        if (this.currentCache != null) {
            isTracked = this.currentCache.isTracked(key);
        }
        return isTracked;
    }

    public final boolean isCached(String key) {
        boolean isCached = false;
        if (this.currentCache != null) {
            isCached = this.currentCache.isCached(key);
        }
        return isCached;
    }

    public final void setPinned(String key, boolean pinned) {
        if (this.currentCache != null) {
            this.currentCache.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        String filename = "";
        if (this.currentCache != null) {
            filename = this.currentCache.getFilePath(key);
        }
        return filename;
    }

    public final String getFileName(String key) {
        String filename = "";
        if (this.currentCache != null) {
            filename = this.currentCache.getFileName(key);
        }
        return filename;
    }

    /**
     * Receivers are unregistered before the final save starts, so this instance never sees that
     * save's result. Listener and callback are detached because the map may stay reachable through
     * the static registry.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrentCache();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteCallback = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Package-private so that the inner receivers and callbacks can send through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * All events go only to receivers in this app through LocalBroadcastManager. Each carries
     * CATEGORY_DEFAULT, the category the filters here also add. FILE holds the item key.
     */
    private void broadcastStatusChange(CacheStatus status, String key) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.STATUS", status.name());
        intent.putExtra("com.fenraRex.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.FROM_URI", key);
        intent.putExtra("com.fenraRex.extra.TO_PATH", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.FROM_URI", key);
        intent.putExtra("com.fenraRex.extra.TO_PATH", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.FROM_URI", key);
        intent.putExtra("com.fenraRex.extra.TO_PATH", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.FROM_URI", key);
        intent.putExtra("com.fenraRex.extra.TO_PATH", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error sends an empty FILE, so receivers cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * This shares the ERROR action with broadcastError, but adds the message and the affected key.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.fenraRex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraRex.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.fenraRex.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Stores a "notfound_"-prefixed flag per cache filename in private preferences. apply writes
     * it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for names never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean mark = false;
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    mark = prefs.getBoolean("notfound_" + filename, false);
                }
            }
        }
        return mark;
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

}
