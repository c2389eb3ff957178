/*
 * Keeps a static list of video quality choices, each an immutable id and label pair. Its toString
 * returns the label, so anything rendering it through toString shows the label. The list field is
 * not final and can be replaced.
 */
package com.sellevik.vod.utility;

import java.util.ArrayList;
import java.util.List;

public class QualityOptions {
    public static List<VideoQuality> qualities = new ArrayList<VideoQuality>();

    public static class VideoQuality {
        private int qualityId;
        private String label;

        public VideoQuality(int qualityId, String label) {
            this.qualityId = qualityId;
            this.label = label;
        }

        @Override
        public String toString() {
            return this.getLabel();
        }

        public int getQualityId() {
            return qualityId;
        }

        public String getLabel() {
            return label;
        }
    }
}
