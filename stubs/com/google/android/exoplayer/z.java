// Stand-in for the ExoPlayer r1 library class: the track renderer base; it only holds its sources.
package com.google.android.exoplayer;

public abstract class z {
  final v[] sources;

  protected z(v... sources) {
    this.sources = sources;
  }
}
