package com.fenraRex;

/**
 * Marker for the audio cache side; AudioCacheService implements it.
 */
public interface AudioCacheListener {
}
