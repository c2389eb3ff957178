/*
 * Holds categories in two static, mutable collections: a list, and a LinkedHashMap keyed by string
 * that keeps insertion order. Nothing here fills them or keeps them in step, so the code that adds
 * categories must update both. Each Category stores its stream URL already extended with the API
 * key suffix, the device type query and the user id.
 */
package com.sellevik.vod.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CategoryRegistry {
    public static final List<Category> categories = new ArrayList<Category>();
    public static final Map<String, Category> categoryMap =  new LinkedHashMap<String, Category>();

    public static class Category {
        private String id;
        private String title;
        private String streamUrl;
        private String description;
        private int sortOrder;

        /**
         * final only fixes the reference; sub-categories are added to this list directly by
         * whoever builds the tree.
         */
        public final List<Category> children = new ArrayList<Category>();

        public Category(String id, String title, String streamUrl, String description, int sortOrder, String userId) {
            this.setId(id);
            this.setTitle(title);
            // The raw URL is never stored as given: buildStreamUrl appends the suffixes, so
            // getStreamUrl always returns the extended form.
            this.buildStreamUrl(streamUrl, userId);
            this.setDescription(description);
            // sortOrder has no setter, so it is fixed at construction.
            this.sortOrder = sortOrder;
        }

        @Override
        public String toString() {
            // Returns the title, not the id.
            return this.getTitle();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getStreamUrl() {
            return streamUrl;
        }

        public void buildStreamUrl(String streamUrl, String userId) {
            // Appends apiKeySuffix, deviceTypeQuery and "&UserId=" plus userId to the given URL,
            // and a null userId becomes the text "null". Calling this again with getStreamUrl's
            // result would add the suffixes a second time.
            this.streamUrl = streamUrl +  ApiConstants.apiKeySuffix + ApiConstants.deviceTypeQuery + "&UserId=" + userId;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getSortOrder() {
            return this.sortOrder;
        }
    }
}
