// Stand-in for the ExoPlayer r1 library class: the audio capabilities receiver.
package com.google.android.exoplayer.a;

import android.content.Context;

/** Nothing ever changes the audio capabilities here, so the listener is never called. */
public class b {
  public interface b_2 {
    void a(com.google.android.exoplayer.a.a audioCapabilities);
  }

  public b(Context context, b_2 listener) {
  }

  /** Registers. */
  public void a() {
  }

  /** Unregisters. */
  public void b() {
  }
}
