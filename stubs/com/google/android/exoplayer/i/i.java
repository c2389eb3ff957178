// Stand-in for the ExoPlayer r1 library class: the buffer allocator.
package com.google.android.exoplayer.i;

public class i {
  public i(int individualAllocationSize) {
  }
}
