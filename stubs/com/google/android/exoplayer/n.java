// Stand-in for the ExoPlayer r1 library class: the audio track renderer.
package com.google.android.exoplayer;

import android.os.Handler;

public class n extends z {
  /** Audio event listener (free type). */
  public interface a {
  }

  public n(v source, o selector, com.google.android.exoplayer.d.e drm, boolean playClear,
      Handler handler, a listener, com.google.android.exoplayer.a.a caps, int streamType) {
    super(source);
  }

  public n(v[] sources, o selector, com.google.android.exoplayer.d.e drm, boolean playClear,
      Handler handler, a listener, com.google.android.exoplayer.a.a caps, int streamType) {
    super(sources);
  }
}
