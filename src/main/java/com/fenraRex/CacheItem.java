package com.fenraRex;

/**
 * One entry of an audio cache map: the state of a track's cached copy, keyed in the map by the
 * track uri.
 */
public class CacheItem {

    /**
     * Download and playback states of a cached track.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    /** True while the downloaded file is kept. */
    public boolean pinned;
    /** Name of the local file inside the cache directory, or null before a download. */
    public String fileName;
    /** Saved playback position in milliseconds. */
    public int progress;

    /**
     * A new item with no status, no file and no saved position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
