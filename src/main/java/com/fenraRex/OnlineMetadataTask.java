/*
 * Reads a track's tags on the background thread and hands the result to the callback on the main
 * thread. A MediaMetadataRetriever is opened on the uri, read() turns its four tags into a
 * TrackInfo, and release() frees the retriever whatever the outcome.
 */
package com.fenraRex;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its uri.
 */
public class OnlineMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public OnlineMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is used. A source that cannot be opened throws a RuntimeException,
            // which becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback receives null both when the source failed and when it had no tags.
        callback.onTrackInfo(info);
    }

    /** The retriever's tags, missing ones empty; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When title, artist, album and year are all absent, each becomes "" and the method
        // returns null instead of an empty TrackInfo.
        if (info.title.isEmpty() && info.artist.isEmpty() && info.album.isEmpty()
                && info.year.isEmpty()) {
            return null;
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors from release are swallowed, since the result has already been read or given up.
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
