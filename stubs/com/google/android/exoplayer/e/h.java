// Stand-in for the ExoPlayer r1 library class: the extractor sample source.
package com.google.android.exoplayer.e;

import android.net.Uri;
import android.os.Handler;

public class h implements com.google.android.exoplayer.v {
  /** Extractor event listener (free type). */
  public interface a {
  }

  public h(Uri uri, com.google.android.exoplayer.i.p dataSource, com.google.android.exoplayer.i.i allocator,
      int bufferBytes, Handler handler, a listener, int eventSourceId) {
  }
}
