// Stand-in for the ExoPlayer r1 library class: the bandwidth meter.
package com.google.android.exoplayer.i;

import android.os.Handler;

public class j {
  /** Bandwidth event listener (free type). */
  public interface a {
  }

  public j() {
  }

  public j(Handler eventHandler, a eventListener) {
  }
}
