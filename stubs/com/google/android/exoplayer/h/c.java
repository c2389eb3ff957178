// Stand-in for the ExoPlayer r1 library class: the SmoothStreaming manifest.
package com.google.android.exoplayer.h;

import java.util.UUID;

public class c {
  /** The protection element, or null when the manifest has none. */
  public Protection e;

  public static class Protection {
    /** The DRM system id. */
    public UUID a;
  }
}
