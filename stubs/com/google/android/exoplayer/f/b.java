// Stand-in for the ExoPlayer r1 library class: the HLS track selector.
package com.google.android.exoplayer.f;

import android.content.Context;

public class b {
  private b() {
  }

  /** Default (video) tracks. */
  public static b a(Context context) {
    return new b();
  }

  /** Audio tracks. */
  public static b a() {
    return new b();
  }

  /** Subtitle tracks. */
  public static b b() {
    return new b();
  }
}
