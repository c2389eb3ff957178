// Stand-in for the DRM runtime's media info (com.intertrust.wasabi.media.MediaInfo): the duration
// that MediaFile read from the file.
package com.intertrust.wasabi.media;

public class MediaInfo {
    private final int durationMs;

    MediaInfo(int durationMs) {
        this.durationMs = durationMs;
    }

    /** Milliseconds, as an int. */
    public int getDuration() {
        return durationMs;
    }
}
