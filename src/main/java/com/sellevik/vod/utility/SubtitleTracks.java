/*
 * Keeps a static, replaceable list of subtitle tracks, each an immutable id, label and default
 * flag. toString returns the label for display. The default flag is stored but has no getter.
 */
package com.sellevik.vod.utility;

import java.util.ArrayList;
import java.util.List;

public class SubtitleTracks {
    public static List<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();

    public static class SubtitleTrack {
        private int trackId;
        private String label;
        private boolean defaultTrack;

        public SubtitleTrack(int trackId, String label, boolean defaultTrack) {
            this.trackId = trackId;
            this.label = label;
            this.defaultTrack = defaultTrack;
        }

        @Override
        public String toString() {
            return this.getLabel();
        }

        public int getTrackId() {
            return trackId;
        }

        public String getLabel() {
            return label;
        }
    }
}
