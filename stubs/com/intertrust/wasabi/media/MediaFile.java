// Stand-in for the DRM runtime's protected media file (com.intertrust.wasabi.media.MediaFile).
// It does not parse the file; it reports an empty content id and one empty track.
package com.intertrust.wasabi.media;

import com.intertrust.wasabi.Attribute;
import com.intertrust.wasabi.ErrorCodeException;

public class MediaFile {
    public MediaFile(String path) throws ErrorCodeException {
    }

    public String getContentId() throws ErrorCodeException {
        return "";
    }

    public Attribute getMetadata() throws ErrorCodeException {
        return new Attribute();
    }

    public MediaInfo getMediaInfo() throws ErrorCodeException {
        return new MediaInfo();
    }

    /** Always one entry: callers read [0] unguarded. */
    public TrackInfo[] getTrackInfoArray() throws ErrorCodeException {
        return new TrackInfo[] { new TrackInfo() };
    }
}
