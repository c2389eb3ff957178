// Stand-in for the ExoPlayer r1 library class: the audio capabilities.
package com.google.android.exoplayer.a;

import android.content.Context;

public class a {
  private static final a DEFAULT = new a();

  public static a a(Context context) {
    return DEFAULT;
  }
}
