package com.sellevik.vod.utility;

/**
 * The DRM callback for one title: the content id and provider its licence is asked for with.
 * Either may be null.
 */
public class ContentLicense implements com.google.android.exoplayer.d.d {

  private final String contentId;
  private final String provider;

  public ContentLicense(String contentId, String provider) {
    this.contentId = contentId;
    this.provider = provider;
  }
}
