/*
 * Builds renderers for media at a single Uri with no manifest step. One sample source reads the
 * Uri and feeds the video, audio and text renderers, which buildRenderers passes straight to
 * player.onRenderers.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;

public class UriRendererBuilder implements DemoPlayer.RendererBuilder {

  private final Context context;
  private final String userAgent;
  private final Uri uri;

  public UriRendererBuilder(Context context, String userAgent, Uri uri) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
  }

  @Override
  public void buildRenderers(DemoPlayer player) {
    com.google.android.exoplayer.i.i allocator = new com.google.android.exoplayer.i.i(65536);

    // Build the video and audio renderers.
    
    Handler mainHandler = player.getMainHandler();
    // The meter gets the main handler and a null listener. The data source uses it and the player
    // also receives it.
    com.google.android.exoplayer.i.j bandwidthMeter = new com.google.android.exoplayer.i.j(mainHandler, null);
    
    com.google.android.exoplayer.i.l dataSource = new com.google.android.exoplayer.i.l(context, bandwidthMeter, userAgent);
    
    // One sample source serves all three renderers.
    com.google.android.exoplayer.e.h sampleSource =
        new com.google.android.exoplayer.e.h(uri, dataSource, allocator, 16777216,
            mainHandler, player, 0);

    com.google.android.exoplayer.r videoRenderer = new com.google.android.exoplayer.r(context, sampleSource,
        com.google.android.exoplayer.o.a, 1, 5000L, mainHandler, player, 50);

    com.google.android.exoplayer.n audioRenderer = new com.google.android.exoplayer.n(sampleSource,
        com.google.android.exoplayer.o.a, null, true, mainHandler, player, com.google.android.exoplayer.a.a
        .a(context), AudioManager.STREAM_MUSIC);

    // Slot 3 of the array below is null, so there is no metadata renderer here. The other slots
    // keep the video, audio, text order.
    com.google.android.exoplayer.text.i textRenderer = new com.google.android.exoplayer.text.i(sampleSource, player, mainHandler
        .getLooper());

    // Pass the renderers to the player.
    player.onRenderers(new com.google.android.exoplayer.z[] {videoRenderer, audioRenderer, textRenderer, null}, bandwidthMeter);
  }

  /**
   * Nothing loads asynchronously and nothing outlives buildRenderers, so there is nothing to
   * cancel.
   */
  @Override
  public void release() {
    // Do nothing.
  }

}
