// Stand-in for the ExoPlayer r1 library class: the ID3 parser.
package com.google.android.exoplayer.g.a;

import java.util.List;

public class e implements com.google.android.exoplayer.g.b.c<List<d>> {
  public e() {
  }
}
