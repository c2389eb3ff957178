// Stand-in for the ExoPlayer r1 library class: the streaming DRM session manager.
package com.google.android.exoplayer.d;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

/** Holds nothing and opens no session: the stand-in player decrypts nothing. */
public class e {
  /** DRM event listener (free type). */
  public interface a {
  }

  public e(UUID uuid, Looper playbackLooper, d callback, HashMap<String, String> optionalKeyRequestParameters,
      Handler eventHandler, a eventListener) throws f {
  }
}
