// Stand-in for the ExoPlayer r1 library class: the SmoothStreaming track selector.
package com.google.android.exoplayer.h;

import android.content.Context;

public class a {
  private a() {
  }

  /** Video tracks. */
  public static a a(Context context, boolean option1, boolean option2) {
    return new a();
  }

  /** Audio tracks. */
  public static a a() {
    return new a();
  }

  /** Text tracks. */
  public static a b() {
    return new a();
  }
}
