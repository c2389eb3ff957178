// Stand-in for the ExoPlayer r1 library class: the HTTP data source.
package com.google.android.exoplayer.i;

public class k implements p {
  public k(String userAgent, Object contentTypePredicate) {
  }
}
