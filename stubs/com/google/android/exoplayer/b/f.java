// Stand-in for the ExoPlayer r1 library class: the chunk sample source.
package com.google.android.exoplayer.b;

import android.os.Handler;

public class f implements com.google.android.exoplayer.v {
  /** Chunk event listener (free type). */
  public interface a {
  }

  public f(com.google.android.exoplayer.h.b chunkSource, com.google.android.exoplayer.f_2 loadControl,
      int bufferBytes, Handler handler, a listener, int eventSourceId) {
  }
}
