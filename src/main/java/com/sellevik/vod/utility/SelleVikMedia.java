/*
 * Holds one source of a movie item, as a type, a label and a URL. It parcels those three strings
 * in that order, and the Parcel constructor reads them back in the same order. MovieItem writes
 * and reads lists of these through CREATOR.
 */
package com.sellevik.vod.utility;

import android.os.Parcel;
import android.os.Parcelable;

public class SelleVikMedia implements Parcelable {
    private String mediaType;
    private String label;
    private String url;

    public SelleVikMedia(String type, String itemLabel, String src) {
        setMediaType(type);
        setLabel(itemLabel);
        setUrl(src);
    }

    public void setMediaType(String type) {
        mediaType = type;
    }

    public void setLabel(String itemLabel) {
        label = itemLabel;
    }

    public String getUrl() {
        return url;
    }

    /**
     * MovieItem.stripPreviewPrefixes rewrites URLs through this setter.
     */
    public void setUrl(String src) {
        url = src;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaType);
        dest.writeString(label);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<SelleVikMedia> CREATOR = new Parcelable.Creator<SelleVikMedia>() {
        @Override
        public SelleVikMedia createFromParcel(Parcel in) {
            return createSelleVikMedia(in);
        }

        @Override
        public SelleVikMedia[] newArray(int size) {
            return newSelleVikMediaArray(size);
        }

        public SelleVikMedia createSelleVikMedia(Parcel in) {
            return new SelleVikMedia(in);
        }

        public SelleVikMedia[] newSelleVikMediaArray(int size) {
            return new SelleVikMedia[size];
        }
    };

    /**
     * Reads must follow writeToParcel's order; a mismatch would swap values between fields without
     * any error.
     */
    public SelleVikMedia(Parcel in) {
        mediaType = in.readString();
        label = in.readString();
        url = in.readString();
    }
}
