// Stand-in for the ExoPlayer r1 library class: the codec renderer (holder of its decoder-init exception).
package com.google.android.exoplayer;

public class p {
  public static class a extends Exception {
    public String a;
    public boolean b;
    public String c;
  }
}
