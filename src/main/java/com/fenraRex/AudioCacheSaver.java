package com.fenraRex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService has registered under FILENAME into the app's
 * private file of that name, and answers with SAVED or ERROR. It is started as a foreground
 * service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5ca7e01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenraRex.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.fenraRex.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                action = "com.fenraRex.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenraRex.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map into the app's private file of the given name.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        byte[] data = map.toJson().getBytes("UTF-8");
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
