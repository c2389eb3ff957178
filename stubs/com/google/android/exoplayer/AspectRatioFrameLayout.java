// Stand-in for the ExoPlayer r1 library class: the frame that keeps the video's aspect ratio.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
  private float aspectRatio;

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAspectRatio(float widthHeightRatio) {
    if (aspectRatio != widthHeightRatio) {
      aspectRatio = widthHeightRatio;
      requestLayout();
    }
  }
}
