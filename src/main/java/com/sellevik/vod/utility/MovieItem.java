/*
 * Holds one catalogue entry's metadata and its list of SelleVikMedia sources, and carries them
 * between components as a Parcelable. Setters convert raw feed values as they arrive: "1" strings
 * become booleans, ratings are halved, preview seconds become whole minutes, and runtime minutes
 * get formatted text from ApiConstants.formatDuration using the Resources passed to the first
 * constructor. writeToParcel and the Parcel constructor list the fields in the same order, ending
 * with the media list. Resources is not written to the parcel, so an item rebuilt from a Parcel
 * has null resources.
 */
package com.sellevik.vod.utility;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class MovieItem implements Parcelable {
    private String title;
    private String contentId;
    private String contentType;
    private String contentQuality;
    /**
     * Stored on the halved scale that the setters produce.
     */
    private float starRating = 0.0f;
    private float userStarRating = 0.0f;
    private float popularity;
    private float score;

    private String description;
    /**
     * Set together with runtimeText by setRuntime; the text is derived from this value.
     */
    private int runtimeMinutes;
    private String runtimeText;

    // Metadata applying to this media item
    private String releaseYear;
    private Boolean isAvailable = true;
    /**
     * Whole minutes, truncated from the seconds passed to setPreviewLength.
     */
    private int previewMinutes = 0;
    private Boolean isFeatured = false;
    private String sdImageUrl;
    private String hdImageUrl;
    private String subCategoryId;
    private String subCategoryName;

    private String actors;
    private String directors;

    // Main media resources for this media item
    private String streamUrl;
    private String genres;
    private String posterUrl;

    private Boolean isFree = true;

    private Boolean isDownloadable = false;
    // Presentational information for this media item
    private String releaseDate;
    private String ageRating;

    /**
     * Read only by setRuntime. It is not written to the parcel.
     */
    private Resources resources;

    /**
     * Filled through addMedia and written last in the parcel.
     */
    private ArrayList<SelleVikMedia> mediaList;

    public MovieItem(Resources res) {
        mediaList = new ArrayList<SelleVikMedia>();
        resources = res;
    }

    /**
     * Reads must follow writeToParcel exactly, including subCategoryName before subCategoryId.
     * Booleans come back as ints, where 1 means true.
     */
    public MovieItem(Parcel in) {
        mediaList = new ArrayList<SelleVikMedia>();
        title = in.readString();
        contentId = in.readString();
        contentType = in.readString();
        contentQuality = in.readString();
        starRating = in.readFloat();
        userStarRating = in.readFloat();
        description = in.readString();
        runtimeMinutes = in.readInt();
        runtimeText = in.readString();
        popularity = in.readFloat();
        score = in.readFloat();
        releaseYear = in.readString();
        isAvailable = in.readInt() == 1;
        previewMinutes = in.readInt();
        isFeatured = in.readInt() == 1;
        sdImageUrl = in.readString();
        hdImageUrl = in.readString();
        subCategoryName = in.readString();
        subCategoryId = in.readString();
        streamUrl = in.readString();
        genres = in.readString();
        posterUrl = in.readString();
        isFree = in.readInt() == 1;
        isDownloadable = in.readInt() == 1;
        ageRating = in.readString();
        releaseDate = in.readString();
        actors = in.readString();
        directors = in.readString();

        // The list is filled using SelleVikMedia.CREATOR, so each element is rebuilt by the
        // SelleVikMedia Parcel constructor.
        in.readTypedList(mediaList, SelleVikMedia.CREATOR);
    }

    public void stripPreviewPrefixes() {
        String strippedUrl;
        for (int i = 0; i < mediaList.size(); ++i) {
            strippedUrl = mediaList.get(i).getUrl().replace("preview_", "");
            mediaList.get(i).setUrl(strippedUrl);
        }

        isFree = false;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public int getRuntimeMinutes() {
        return runtimeMinutes;
    }

    public String getRuntimeText() {
        return runtimeText;
    }

    /**
     * The text is computed only after parsing succeeds. Non-numeric input leaves both runtime
     * fields at their previous values.
     */
    public void setRuntime(String minutes) {
        try {
            runtimeMinutes = Integer.parseInt(minutes);
            runtimeText = ApiConstants.formatDuration(runtimeMinutes, resources);
        } catch (NumberFormatException e) {
            Log.d("MovieItem.setRunTime", "NumberFormatException", e);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentQuality(String contentQuality) {
        this.contentQuality = contentQuality;
    }

    public float getStarRating() {
        return starRating;
    }

    /**
     * Example: a global rating of 7.0 is stored as 3.5.
     */
    public void setStarRating(float starRatingGlobal) {
        // convert from 0/10 to 0/5 scale
        float starRating = (float) (starRatingGlobal / 2.);
        try {
            this.starRating = starRating;
        } catch (NumberFormatException e) {
            Log.d("MovieItem.setStarRating", "NumberFormatException", e);
        }
    }

    public float getUserStarRating() {
        return userStarRating;
    }

    /**
     * Same halving as setStarRating: 10 becomes 5.
     */
    public void setUserStarRating(float starRatingGlobal) {
        float starRating = (float) (starRatingGlobal / 2.);
        try {
            this.userStarRating = starRating;
        } catch (NumberFormatException e) {
            Log.d("MovieItem.setStarRatingUser", "NumberFormatException", e);
        }
    }

    public float getPopularity() {
        return popularity;
    }

    public void setPopularity(float popularity) {
        this.popularity = popularity;
    }

    public void setReleaseYear(String releaseYear) {
        this.releaseYear = releaseYear;
    }

    public Boolean isAvailable() {
        return isAvailable;
    }

    /**
     * Only the exact string "1" gives true; "true", "01" or " 1" give false. A null argument
     * throws NullPointerException.
     */
    public void setAvailable(String isAvailable) {
        if (isAvailable.equals("1")) {
            this.isAvailable = true;
        } else {
            this.isAvailable = false;
        }
    }

    /**
     * Integer division truncates: 150 seconds gives 2 minutes and 59 gives 0. Unparseable input
     * leaves previewMinutes unchanged.
     */
    public void setPreviewLength(String previewSeconds) {
        int previewMinutes;

        try {
            previewMinutes = Integer.parseInt(previewSeconds);
            this.previewMinutes = previewMinutes / 60;
        } catch (NumberFormatException e) {
            Log.d("MovieItem.setPreview_length", "NumberFormatException", e);
        }
    }

    public Boolean isFeatured() {
        return isFeatured;
    }

    /**
     * Same exact-"1" rule as setAvailable.
     */
    public void setFeatured(String isFeatured) {
        if (isFeatured.equals("1")) {
            this.isFeatured = true;
        } else {
            this.isFeatured = false;
        }
    }

    /**
     * pos must be within 0 to size-1, or the list throws IndexOutOfBoundsException.
     */
    public SelleVikMedia getMedia(int pos) {
        return mediaList.get(pos);
    }

    public void addMedia(SelleVikMedia media) {
        mediaList.add(media);
    }

    public void setSdImageUrl(String sdImageUrl) {
        this.sdImageUrl = sdImageUrl;
    }

    public String getHdImageUrl() {
        return hdImageUrl;
    }

    public void setHdImageUrl(String hdImageUrl) {
        this.hdImageUrl = hdImageUrl;
    }

    public void setSubCategoryName(String subCategoryName) {
        this.subCategoryName = subCategoryName;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * Plain concatenation with no separators added, so any slash or query characters must already
     * be in the parts. Example: "a/", "k=1&u=" and "42" give "a/k=1&u=42" followed by
     * ApiConstants.deviceTypeQuery.
     */
    public void buildStreamUrl(String feedUrl, String apiKeySuffix, String userId) {
        streamUrl = feedUrl +  apiKeySuffix + userId + ApiConstants.deviceTypeQuery;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public Boolean isFree() {
        return isFree;
    }

    /**
     * Same exact-"1" rule as setAvailable. stripPreviewPrefixes also sets this to false.
     */
    public void setFree(String isFree) {
        if (isFree.equals("1")) {
            this.isFree = true;
        } else {
            this.isFree = false;
        }
    }

    public String getAgeRating() {
        return ageRating;
    }

    public void setAgeRating(String ageRating) {
        this.ageRating = ageRating;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public String getDirectors() {
        return directors;
    }

    public void setDirectors(String directors) {
        this.directors = directors;
    }

    public String getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(String subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field. Adding a field means
     * adding it at the same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(contentId);
        dest.writeString(contentType);
        dest.writeString(contentQuality);
        dest.writeFloat(starRating);
        dest.writeFloat(userStarRating);
        dest.writeString(description);
        dest.writeInt(runtimeMinutes);
        dest.writeString(runtimeText);
        dest.writeFloat(popularity);
        dest.writeFloat(score);
        dest.writeString(releaseYear);
        // The Boolean fields start non-null and every assignment stores true or false, so unboxing
        // here cannot meet null.
        dest.writeInt(isAvailable ? 1 : 0);
        dest.writeInt(previewMinutes);
        dest.writeInt(isFeatured ? 1 : 0);
        dest.writeString(sdImageUrl);
        dest.writeString(hdImageUrl);
        dest.writeString(subCategoryName);
        dest.writeString(subCategoryId);
        dest.writeString(streamUrl);
        dest.writeString(genres);
        dest.writeString(posterUrl);
        dest.writeInt(isFree ? 1 : 0);
        dest.writeInt(isDownloadable ? 1 : 0);
        dest.writeString(ageRating);
        dest.writeString(releaseDate);
        dest.writeString(actors);
        dest.writeString(directors);

        // Each element is written by SelleVikMedia.writeToParcel and read back through
        // SelleVikMedia.CREATOR.
        dest.writeTypedList(mediaList);
    }

    /**
     * The Parcel framework finds this static field by the name CREATOR. createFromParcel ends in
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<MovieItem> CREATOR = new Parcelable.Creator<MovieItem>() {
        @Override
        public MovieItem createFromParcel(Parcel in) {
            return createMovieItem(in);
        }

        @Override
        public MovieItem[] newArray(int size) {
            return newMovieItemArray(size);
        }

        public MovieItem createMovieItem(Parcel in) {
            return new MovieItem(in);
        }

        public MovieItem[] newMovieItemArray(int size) {
            return new MovieItem[size];
        }
    };

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public Boolean isDownloadable() {
        return isDownloadable;
    }

    /**
     * Same exact-"1" rule as setAvailable.
     */
    public void setDownloadable(String isDownloadable) {
        if (isDownloadable.equals("1")) {
            this.isDownloadable = true;
        } else {
            this.isDownloadable = false;
        }
    }
}
