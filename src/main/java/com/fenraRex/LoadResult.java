package com.fenraRex;

/**
 * Status of a live stream's server, as read from its status page: online or not, listener
 * counts, bitrate and the song now playing.
 */
public class LoadResult {

    private static final LoadResult EMPTY = new LoadResult();

    /** 0 = offline. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The result that stands for "nothing read"; callers compare it by reference. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
