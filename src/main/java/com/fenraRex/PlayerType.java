package com.fenraRex;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    /** Through AudioService, streaming remote tracks. */
    STREAM
}
