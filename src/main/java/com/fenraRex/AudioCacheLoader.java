package com.fenraRex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private cache file named FILENAME into an AudioCacheMap, registers it with
 * AudioCacheService under that name and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenraRex.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
                "com.fenraRex.extra.MERGE_AND_DELETE", false);
        String action;
        if (!this.getFileStreamPath(filename).exists()) {
            action = "com.fenraRex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, readMap(this, filename));
                action = "com.fenraRex.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.fenraRex.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenraRex.extra.FILENAME", filename);
        result.putExtra("com.fenraRex.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the app's private file of the given name into a new map.
     */
    static AudioCacheMap readMap(Context context, String filename)
            throws IOException, JSONException {
        return AudioCacheMap.fromJson(Playlist.readText(
                new FileInputStream(context.getFileStreamPath(filename))));
    }
}
