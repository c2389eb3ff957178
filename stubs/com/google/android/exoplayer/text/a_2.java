// Stand-in for the ExoPlayer r1 library class: the caption style.
package com.google.android.exoplayer.text;

import android.view.accessibility.CaptioningManager;

public final class a_2 {
  /** The default style. */
  public static final a_2 a = new a_2();

  private a_2() {
  }

  /** The style for the user's caption settings; the stand-in keeps none of them. */
  public static a_2 a(CaptioningManager.CaptionStyle style) {
    return new a_2();
  }
}
