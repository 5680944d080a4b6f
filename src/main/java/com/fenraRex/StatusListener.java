package com.fenraRex;

import com.fenraRex.CacheItem.CacheStatus;

/**
 * Told of every status change of an entry in an audio cache map.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
}
