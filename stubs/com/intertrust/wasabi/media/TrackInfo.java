// Stand-in for the DRM runtime's track info (com.intertrust.wasabi.media.TrackInfo).
package com.intertrust.wasabi.media;

public class TrackInfo {
    public String getContentId() {
        return "";
    }
}
