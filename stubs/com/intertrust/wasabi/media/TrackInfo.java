// Stand-in for the DRM runtime's track info (com.intertrust.wasabi.media.TrackInfo): the content id
// that MediaFile read from the file.
package com.intertrust.wasabi.media;

public class TrackInfo {
    private final String contentId;

    TrackInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }
}
