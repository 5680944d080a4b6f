package com.fenraRex;

/**
 * Receives a file's tags on the main thread; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
