// Stand-in for the ExoPlayer r1 library class: the HLS playlist base.
package com.google.android.exoplayer.f;

public abstract class h {
}
