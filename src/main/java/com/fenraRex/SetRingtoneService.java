package com.fenraRex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset from
 * the playlist's folder, or a remote track by its uri) into the shared folder for that sound type
 * through the media store and sets the copy as the default of that type. Broadcasts RINGTONE_SET,
 * or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.fenraRex.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.fenraRex.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.fenraRex.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.fenraRex.SetRingtoneService.RINGTONE_SET";
        try {
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("no file to copy");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.fenraRex.SetRingtoneService.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the sound type's shared folder and returns the media-store entry. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        File file = null;
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File target = Environment.getExternalStoragePublicDirectory(directory);
            target.mkdirs();
            file = new File(target, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("the media store refused " + name);
        }
        // Asset paths are relative to the playlist folder, as on the screens.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try (InputStream source = in; OutputStream out = file != null ? new FileOutputStream(file)
                : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
