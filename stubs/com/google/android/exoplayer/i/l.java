// Stand-in for the ExoPlayer r1 library class: the default (URI) data source.
package com.google.android.exoplayer.i;

import android.content.Context;

public class l implements p {
  public l(Context context, String userAgent) {
  }

  public l(Context context, j bandwidthMeter, String userAgent) {
  }
}
