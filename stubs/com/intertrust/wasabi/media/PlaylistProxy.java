// Stand-in for the DRM runtime's local playlist proxy (com.intertrust.wasabi.media.PlaylistProxy).
// Without a licence there is nothing to serve, so makeUrl always refuses.
package com.intertrust.wasabi.media;

import com.intertrust.wasabi.ErrorCodeException;

public class PlaylistProxy {
    public enum MediaSourceType { SINGLE_FILE }

    public static class MediaSourceParams {
        public String sourceContentType;

        public MediaSourceParams() {
        }
    }

    public PlaylistProxy() throws ErrorCodeException {
    }

    public void start() throws ErrorCodeException {
    }

    public String makeUrl(String path, MediaSourceType type, MediaSourceParams params) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "not licensed");
    }
}
