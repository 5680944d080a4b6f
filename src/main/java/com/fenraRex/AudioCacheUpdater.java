package com.fenraRex;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenraRex.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished for a cache file which is not current: on SET_DOWNLOADED it
 * takes the map of AUDIO_CACHE_FILENAME (the registered one, else the saved file, else a new
 * one), marks KEY pinned and DOWNLOADED with the file PATH, and saves it. It answers with SAVED
 * (with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT) or ERROR (with KEY). It is started as a
 * foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5ca7e02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.fenraRex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.fenraRex.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenraRex.extra.KEY");
        String path = intent.getStringExtra("com.fenraRex.extra.PATH");
        Intent result = new Intent("com.fenraRex.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = this.getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.readMap(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setPinned(key, true);
            map.setFileName(key, path);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            result.setAction("com.fenraRex.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("com.fenraRex.extra.PATH", path);
            result.putExtra("com.fenraRex.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.fenraRex.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.fenraRex.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                result.putExtra("com.fenraRex.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenraRex.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
