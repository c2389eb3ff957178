// Stand-in for the DRM runtime's protected media file (com.intertrust.wasabi.media.MediaFile).
// It reads the file's facts from the plain first line that the backend replacement's download
// (GET /dl/ID.mlv) writes, "MLV CONTENT_ID DURATION_MS": one track with that content id and that
// duration. A file without that line is not a protected file here: the constructor throws.
package com.intertrust.wasabi.media;

import com.intertrust.wasabi.Attribute;
import com.intertrust.wasabi.ErrorCodeException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MediaFile {
    private final String contentId;
    private final int durationMs;

    public MediaFile(String path) throws ErrorCodeException {
        String line;
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            line = in.readLine();
        } catch (IOException e) {
            throw new ErrorCodeException(-1, "cannot read " + path + ": " + e.getMessage());
        }
        String[] header = line == null ? new String[0] : line.split(" ");
        if (header.length != 3 || !header[0].equals("MLV") || !header[2].matches("\\d+")) {
            throw new ErrorCodeException(-1, path + " is not a protected file");
        }
        contentId = header[1];
        durationMs = Integer.parseInt(header[2]);
    }

    public String getContentId() throws ErrorCodeException {
        return contentId;
    }

    public Attribute getMetadata() throws ErrorCodeException {
        return new Attribute();
    }

    public MediaInfo getMediaInfo() throws ErrorCodeException {
        return new MediaInfo(durationMs);
    }

    /** Always one entry: callers read [0] unguarded. */
    public TrackInfo[] getTrackInfoArray() throws ErrorCodeException {
        return new TrackInfo[] { new TrackInfo(contentId) };
    }
}
