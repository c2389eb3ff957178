// Stand-in for the DRM runtime's media info (com.intertrust.wasabi.media.MediaInfo).
package com.intertrust.wasabi.media;

public class MediaInfo {
    /** Milliseconds, as an int. */
    public int getDuration() {
        return 0;
    }
}
