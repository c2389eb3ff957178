// Stand-in for the ExoPlayer r1 library class: the metadata track renderer.
package com.google.android.exoplayer.g;

import android.os.Looper;

public class b<T> extends com.google.android.exoplayer.z {
  /** Metadata output (free type). */
  public interface a<T> {
  }

  /** Metadata parser (free type). */
  public interface c<T> {
  }

  public b(com.google.android.exoplayer.v source, c<T> parser, a<T> output, Looper looper) {
    super(source);
  }
}
