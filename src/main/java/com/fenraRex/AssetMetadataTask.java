/*
 * Loads one asset's tags from an AssetFileDescriptor through MediaMetadataRetriever and hands the
 * TrackInfo to the callback given at construction; the callback gets null when the retriever
 * throws.
 */
package com.fenraRex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset file.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's region within the shared file the descriptor
            // points into; only the first descriptor passed in is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return OnlineMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            OnlineMetadataTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
