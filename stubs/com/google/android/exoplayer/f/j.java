// Stand-in for the ExoPlayer r1 library class: the HLS sample source.
package com.google.android.exoplayer.f;

import android.os.Handler;

public class j implements com.google.android.exoplayer.v {
  /** HLS event listener (free type). */
  public interface a {
  }

  private final c chunkSource;

  public j(c chunkSource, com.google.android.exoplayer.f_2 loadControl, int bufferBytes, Handler handler,
      a listener, int eventSourceId) {
    this.chunkSource = chunkSource;
  }

  @Override
  public long durationMs() {
    return chunkSource.playlist instanceof MediaPlaylist
        ? ((MediaPlaylist) chunkSource.playlist).durationMs : -1;
  }
}
