// Stand-in for the ExoPlayer r1 library class: the text track renderer.
package com.google.android.exoplayer.text;

import android.os.Looper;

public class i extends com.google.android.exoplayer.z {
  public i(com.google.android.exoplayer.v source, h output, Looper looper) {
    super(source);
  }
}
