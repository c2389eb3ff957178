/*
 * Holds one stream's URL, title and language as mutable strings, null until set; language can be
 * set but is not read back here.
 */
package com.sellevik.vod.utility;

public class StreamInfo {
    private String language;
    private String url;
    private String title;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
