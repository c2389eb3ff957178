// Stand-in for the ExoPlayer r1 library class: the video track renderer.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

public class r extends z {
  /** Video event listener (free type). */
  public interface a {
  }

  public r(Context context, v source, o selector, int scalingMode, long joiningMs,
      Handler handler, a listener, int maxDroppedFrames) {
    super(source);
  }

  public r(Context context, v source, o selector, int scalingMode, long joiningMs,
      com.google.android.exoplayer.d.e drm, boolean clearWithoutKeys, Handler handler, a listener,
      int maxDroppedFrames) {
    super(source);
  }
}
