// Stand-in for the ExoPlayer r1 library class: the text output interface.
package com.google.android.exoplayer.text;

public interface h {
}
