/*
 * Builds the player's renderers for one title once its playlist has been fetched. buildRenderers
 * makes a PlaylistLoader from the builder's context, user agent, URL and licence and starts its
 * fetch. The loader then either passes an IOException to player.onRenderersError, or takes the
 * playlist, builds the DRM session manager, one sample source and the video, audio and text
 * renderers, and hands them to player.onRenderers. release marks the current loader canceled, so a
 * result that arrives afterwards never reaches the player.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.google.android.exoplayer.f_2;

import java.io.IOException;
import java.util.UUID;

/**
 * Fetches an HLS playlist asynchronously and, when it arrives, builds video and audio renderers
 * that share one DRM session manager for the title's licence, plus a caption renderer.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

  /** The DRM system the licence is for. */
  private static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

  /**
   * These four are kept only to be copied into each PlaylistLoader that buildRenderers makes.
   */
  private final Context context;
  private final String userAgent;
  private final String url;
  private final ContentLicense license;

  /**
   * The loader from the latest buildRenderers call, and null before the first call and after
   * release. A later buildRenderers call replaces it, and release cancels only the loader held at
   * that moment.
   */
  private PlaylistLoader callback;

  public HlsRendererBuilder(Context context, String userAgent, String url, ContentLicense license) {
    this.context = context;
    this.userAgent = userAgent;
    this.url = url;
    this.license = license;
  }

  @Override
  public void buildRenderers(DemoPlayer player) {
    callback = new PlaylistLoader(context, userAgent, url, license, player);
    callback.load();
  }

  @Override
  public void release() {
    // The null check and the reset mean that a release before any buildRenderers call, or a second
    // release, does nothing.
    if (callback != null) {
      callback.cancel();
      callback = null;
    }
  }

  private static final class PlaylistLoader
      implements com.google.android.exoplayer.j.j.b<com.google.android.exoplayer.f.h> {

    private final Context context;
    private final String userAgent;
    private final ContentLicense license;
    private final DemoPlayer player;
    private final com.google.android.exoplayer.j.j<com.google.android.exoplayer.f.h> playlistFetcher;

    /**
     * Set by cancel and never cleared. Once it is set, both callbacks return without calling the
     * player.
     */
    private boolean canceled;

    public PlaylistLoader(Context context, String userAgent, String url, ContentLicense license,
        DemoPlayer player) {
      this.context = context;
      this.userAgent = userAgent;
      this.license = license;
      this.player = player;
      // This data source is built without a bandwidth meter. The one built for playback in
      // a(playlist) has one.
      playlistFetcher = new com.google.android.exoplayer.j.j<com.google.android.exoplayer.f.h>(url,
          new com.google.android.exoplayer.i.l(context, userAgent),
          new com.google.android.exoplayer.f.i());
    }

    public void load() {
      // The fetch gets the looper of the player's main handler, which is the same handler the
      // renderers are given later, and this loader as its callback.
      playlistFetcher.a(player.getMainHandler().getLooper(), this);
    }

    public void cancel() {
      canceled = true;
    }

    @Override
    public void a(IOException e) {
      if (canceled) {
        return;
      }
      player.onRenderersError(e);
    }

    @Override
    public void a(com.google.android.exoplayer.f.h playlist) {
      if (canceled) {
        return;
      }
      // This one handler goes to the DRM session manager, the sample source and all three
      // renderers, and each of them also gets player as its listener.
      Handler mainHandler = player.getMainHandler();

      // If the DRM session manager cannot be made, the error goes to the player and no renderers
      // are built.
      com.google.android.exoplayer.d.e drmSessionManager;
      try {
        drmSessionManager = new com.google.android.exoplayer.d.e(WIDEVINE_UUID,
            player.getDrmHandler(), license, null, mainHandler, player);
      } catch (com.google.android.exoplayer.d.f e) {
        player.onRenderersError(e);
        return;
      }

      f_2 allocator = new f_2(new com.google.android.exoplayer.i.i(65536));
      // This bandwidthMeter instance is passed to the data source, the chunk source and
      // player.onRenderers, so all three hold the same object.
      com.google.android.exoplayer.i.j bandwidthMeter = new com.google.android.exoplayer.i.j();
      com.google.android.exoplayer.i.l dataSource = new com.google.android.exoplayer.i.l(context,
          bandwidthMeter, userAgent);
      com.google.android.exoplayer.f.c chunkSource = new com.google.android.exoplayer.f.c(true,
          dataSource, playlist, com.google.android.exoplayer.f.b.a(context), bandwidthMeter,
          new com.google.android.exoplayer.f.l(), 1);
      // 16646144 is 254 × 65536, i.e. 254 units of the allocator's size.
      com.google.android.exoplayer.f.j sampleSource = new com.google.android.exoplayer.f.j(chunkSource,
          allocator, 16646144, mainHandler, player, 0);

      // Video, audio and captions all read the one sample source.
      com.google.android.exoplayer.r videoRenderer = new com.google.android.exoplayer.r(context,
          sampleSource, com.google.android.exoplayer.o.a, 1, 5000L, drmSessionManager, true,
          mainHandler, player, 50);
      com.google.android.exoplayer.n audioRenderer = new com.google.android.exoplayer.n(sampleSource,
          com.google.android.exoplayer.o.a, drmSessionManager, true, mainHandler, player,
          com.google.android.exoplayer.a.a.a(context), AudioManager.STREAM_MUSIC);
      com.google.android.exoplayer.text.a.f textRenderer = new com.google.android.exoplayer.text.a.f(
          sampleSource, player, mainHandler.getLooper());

      // The renderer array has four slots in this order: video, audio, text, and a fourth slot
      // that is left null.
      player.onRenderers(new com.google.android.exoplayer.z[] {videoRenderer, audioRenderer,
          textRenderer, null}, bandwidthMeter);
    }
  }
}
