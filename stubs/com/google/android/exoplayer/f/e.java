// Stand-in for the ExoPlayer r1 library class: the HLS master playlist.
package com.google.android.exoplayer.f;

import java.util.List;

public class e extends h {
  /** The #EXT-X-MEDIA lines of TYPE=AUDIO (b) and TYPE=SUBTITLES (c). */
  public final List<String> b;
  public final List<String> c;

  e(List<String> audios, List<String> subtitles) {
    this.b = audios;
    this.c = subtitles;
  }
}
