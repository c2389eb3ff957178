// Stand-in for the ExoPlayer r1 library class: the data source interface.
package com.google.android.exoplayer.i;

public interface p {
}
