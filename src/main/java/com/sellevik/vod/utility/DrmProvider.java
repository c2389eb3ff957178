package com.sellevik.vod.utility;

/**
 * The DRM callback ManifestPlaybackSource hands to the DRM session manager of protected
 * SmoothStreaming content.
 */
public class DrmProvider implements com.google.android.exoplayer.d.d {
}
