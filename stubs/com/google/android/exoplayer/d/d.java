// Stand-in for the ExoPlayer r1 library class: the media DRM callback.
package com.google.android.exoplayer.d;

public interface d {
}
