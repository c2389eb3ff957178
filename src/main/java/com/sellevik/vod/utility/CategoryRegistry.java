package com.sellevik.vod.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The list and the map are separate shared collections, and nothing here keeps them in step.
 * LinkedHashMap iterates in insertion order.
 */
public class CategoryRegistry {
    public static final List<Category> categories = new ArrayList<Category>();
    public static final Map<String, Category> categoryMap =  new LinkedHashMap<String, Category>();

    public static class Category {
        private String name;
        private String url;
        private String streamUrl;
        private String iconUrl;
        private int sortOrder;

        /**
         * Public and mutable; callers add subcategories directly.
         */
        public final List<Category> children = new ArrayList<Category>();

        /**
         * The stored stream URL is always the built one, never the raw argument.
         */
        public Category(String name, String url, String streamUrl, String iconUrl, int sortOrder, String userId) {
            this.setName(name);
            this.setUrl(url);
            this.buildStreamUrl(streamUrl, userId);
            this.setIconUrl(iconUrl);
            this.sortOrder = sortOrder;
        }

        @Override
        public String toString() {
            // Returns the URL, not the name.
            return this.getUrl();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getStreamUrl() {
            return streamUrl;
        }

        /**
         * Always rebuilds from the given base, so calling it again does not stack suffixes. userId
         * is appended as is, so null gives "&UserId=null".
         */
        public void buildStreamUrl(String streamUrl, String userId) {
            this.streamUrl = streamUrl +  ApiConstants.apiKeySuffix + ApiConstants.deviceTypeQuery + "&UserId=" + userId;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public int getSortOrder() {
            return this.sortOrder;
        }
    }
}
