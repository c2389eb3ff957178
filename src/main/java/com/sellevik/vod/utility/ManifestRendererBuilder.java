/*
 * Builds the player's renderers for a stream whose manifest is fetched first. buildRenderers
 * creates a ManifestLoader and starts its manifestFetcher on manifestUrl. The loader's two a
 * callbacks either build the renderers from the returned result and pass them to
 * player.onRenderers, or pass an IOException to player.onRenderersError. release marks the loader
 * canceled so that later callbacks are dropped.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.google.android.exoplayer.f_2;

import java.io.IOException;

public class ManifestRendererBuilder implements DemoPlayer.RendererBuilder {

  private final Context context;
  private final String userAgent;
  private final String manifestUrl;

  /**
   * Current loader; null before buildRenderers and after release.
   */
  private ManifestLoader callback;

  public ManifestRendererBuilder(Context context, String userAgent, String url) {
    this.context = context;
    this.userAgent = userAgent;
    this.manifestUrl = url;
  }

  @Override
  public void buildRenderers(DemoPlayer player) {
    // Each call replaces the loader without canceling the previous one, so only release silences a
    // loader.
    callback = new ManifestLoader(context, userAgent, manifestUrl, player);
    callback.load();
  }

  @Override
  public void release() {
    // Canceling only sets a flag. Callbacks that arrive later return without touching the player.
    if (callback != null) {
      callback.cancel();
      callback = null;
    }
  }

  /**
   * Listener for manifestFetcher. It keeps the context and user agent so that data sources created
   * after the result arrives use the same agent as the fetch.
   */
  private static final class ManifestLoader
      implements com.google.android.exoplayer.j.j.b<com.google.android.exoplayer.f.h> {

    private final DemoPlayer player;
    private final com.google.android.exoplayer.j.j<com.google.android.exoplayer.f.h> manifestFetcher;
    private final Context context;
    private final String userAgent;

    private boolean canceled;

    public ManifestLoader(Context context, String userAgent, String manifestUrl,
        DemoPlayer player) {
      this.context = context;
      this.userAgent = userAgent;
      this.player = player;
      com.google.android.exoplayer.f.i parser = new com.google.android.exoplayer.f.i();
      manifestFetcher = new com.google.android.exoplayer.j.j<com.google.android.exoplayer.f.h>(manifestUrl,
          new com.google.android.exoplayer.i.l(context, userAgent), parser);
    }

    /**
     * Passes the looper of the player's main handler, and this loader as the listener, so outcomes
     * come back through the two a methods.
     */
    public void load() {
      manifestFetcher.a(player.getMainHandler().getLooper(), this);
    }

    public void cancel() {
      canceled = true;
    }

    /**
     * Forwarded as a renderer-build error unless canceled, which is checked first.
     */
    @Override
    public void a(IOException e) {
      if (canceled) {
        return;
      }
      player.onRenderersError(e);
    }

    @Override
    public void a(com.google.android.exoplayer.f.h result) {
      if (canceled) {
        return;
      }
      Handler mainHandler = player.getMainHandler();
      // One allocator, one bandwidth meter and one timestampAdjusterProvider are shared by every
      // chunk and sample source built below.
      f_2 allocator = new f_2(
          new com.google.android.exoplayer.i.i(65536));
      com.google.android.exoplayer.i.j bandwidthMeter = new com.google.android.exoplayer.i.j();
      com.google.android.exoplayer.f.l timestampAdjusterProvider = new com.google.android.exoplayer.f.l();

      // Build the video renderer.
      com.google.android.exoplayer.i.l videoDataSource = new com.google.android.exoplayer.i.l(context, bandwidthMeter,
          userAgent);
      com.google.android.exoplayer.f.c videoChunkSource = new com.google.android.exoplayer.f.c(true, videoDataSource, result,
          com.google.android.exoplayer.f.b.a(context), bandwidthMeter,
          timestampAdjusterProvider, 1);
      com.google.android.exoplayer.f.j videoSampleSource = new com.google.android.exoplayer.f.j(videoChunkSource, allocator,
          16646144, mainHandler, player, 0);
      com.google.android.exoplayer.r videoRenderer = new com.google.android.exoplayer.r(context, videoSampleSource,
          com.google.android.exoplayer.o.a, 1, 5000L, mainHandler, player, 50);
      // The metadata renderer reads from the video sample source, not from a source of its own.
      com.google.android.exoplayer.g.b metadataRenderer = new com.google.android.exoplayer.g.b<>(videoSampleSource,
          new com.google.android.exoplayer.g.a.e(), player, mainHandler.getLooper());

      // Check whether alternate audio and subtitles are available.
      boolean haveAudios = false;
      boolean haveSubtitles = false;
      // Alternate audio and subtitles are detected only when the result is an f.e whose b or c
      // list is non-empty. For any other result both flags stay false, and audio and text fall
      // back to the video sample source.
      if (result instanceof com.google.android.exoplayer.f.e) {
        com.google.android.exoplayer.f.e hlsResult = (com.google.android.exoplayer.f.e) result;
        haveSubtitles = !hlsResult.c.isEmpty();
        haveAudios = !hlsResult.b.isEmpty();
      }

      // Build the audio renderer.
      final com.google.android.exoplayer.z audioRenderer;
      if (!haveAudios) {
        audioRenderer = new com.google.android.exoplayer.n(videoSampleSource,
            com.google.android.exoplayer.o.a, null, true,
            player.getMainHandler(), player, com.google.android.exoplayer.a.a.a(context),
                AudioManager.STREAM_MUSIC);
      } else {
        com.google.android.exoplayer.i.l audioDataSource = new com.google.android.exoplayer.i.l(context, bandwidthMeter,
            userAgent);
        com.google.android.exoplayer.f.c audioChunkSource = new com.google.android.exoplayer.f.c(false, audioDataSource, result,
            com.google.android.exoplayer.f.b.a(), bandwidthMeter, timestampAdjusterProvider,
            1);
        com.google.android.exoplayer.f.j audioSampleSource = new com.google.android.exoplayer.f.j(audioChunkSource, allocator,
            3538944, mainHandler, player,
            1);
        // With alternate audio, the renderer gets both the video and the audio sample sources, in
        // that order.
        audioRenderer = new com.google.android.exoplayer.n(
            new com.google.android.exoplayer.v[] {videoSampleSource, audioSampleSource},
            com.google.android.exoplayer.o.a, null, true,
            player.getMainHandler(), player, com.google.android.exoplayer.a.a.a(context),
                AudioManager.STREAM_MUSIC);
      }

      // Build the text renderer.
      final com.google.android.exoplayer.z textRenderer;
      // Without subtitles, the text renderer is built on the video sample source and uses a
      // different renderer class from the subtitle case.
      if (!haveSubtitles) {
        textRenderer = new com.google.android.exoplayer.text.a.f(videoSampleSource, player, mainHandler
            .getLooper());
      } else {
        com.google.android.exoplayer.i.l textDataSource = new com.google.android.exoplayer.i.l(context, bandwidthMeter,
            userAgent);
        com.google.android.exoplayer.f.c textChunkSource = new com.google.android.exoplayer.f.c(false, textDataSource, result,
            com.google.android.exoplayer.f.b.b(), bandwidthMeter, timestampAdjusterProvider,
            1);
        com.google.android.exoplayer.f.j textSampleSource = new com.google.android.exoplayer.f.j(textChunkSource, allocator,
            131072, mainHandler, player, 2);
        textRenderer = new com.google.android.exoplayer.text.i(textSampleSource, player, mainHandler.getLooper());
      }

      // Invoke the callback.
      com.google.android.exoplayer.z[] renderers = new com.google.android.exoplayer.z[4];
      // Fixed slot order: 0 video, 1 audio, 2 text, 3 metadata. Reordering changes which renderer
      // player.onRenderers finds at each index.
      renderers[0] = videoRenderer;
      renderers[1] = audioRenderer;
      renderers[2] = textRenderer;
      renderers[3] = metadataRenderer;
      player.onRenderers(renderers, bandwidthMeter);
    }

  }

}
