// Stand-in for the ExoPlayer r1 library class: the EIA-608 caption track renderer.
package com.google.android.exoplayer.text.a;

import android.os.Looper;

public class f extends com.google.android.exoplayer.z {
  public f(com.google.android.exoplayer.v source, com.google.android.exoplayer.text.h output, Looper looper) {
    super(source);
  }
}
