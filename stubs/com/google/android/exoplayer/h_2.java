// Stand-in for the ExoPlayer r1 library class: the player's playback exception.
package com.google.android.exoplayer;

public class h_2 extends Exception {
}
