/*
 * Turns a manifest URL into renderers for a DemoPlayer in two stages. buildRenderers creates a
 * ManifestLoader and hands it to manifestFetcher.a, and the loader's two a callbacks then receive
 * the result. The error callback forwards the exception. The manifest callback sets up optional
 * DRM, one shared allocator and bandwidthMeter, and a chunk source, sample source and renderer for
 * each of video, audio and text, then calls onRenderers. The outer object keeps only the newest
 * loader, and release marks it cancelled so its later callbacks do nothing.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.google.android.exoplayer.f_2;

import java.io.IOException;

/**
 * Builds the video, audio and text renderers from one manifest load and hands them to the
 * DemoPlayer passed to buildRenderers.
 */
public class ManifestPlaybackSource implements DemoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final String manifestUrl;
    private final com.google.android.exoplayer.d.d drmProvider;
    
    /**
     * Holds only the loader from the latest buildRenderers; it is null before the first build and
     * after release.
     */
    private ManifestLoader loader;

    public ManifestPlaybackSource(Context context, String userAgent, String manifestUrl,
            com.google.android.exoplayer.d.d drmProvider) {
        this.context = context;
        this.userAgent = userAgent;
        // The test runs on x.b of the URL and looks for lower-case "/manifest", while the suffix
        // that gets added is "/Manifest".
        if(!com.google.android.exoplayer.j.x.b(manifestUrl).endsWith("/manifest")){
            this.manifestUrl = manifestUrl + "/Manifest";
        }else{
            this.manifestUrl = manifestUrl;
        }
        this.drmProvider = drmProvider;
    }

    @Override
    public void buildRenderers(DemoPlayer callback) {
        // Each buildRenderers makes a fresh loader. release cancels only the newest one.
        loader = new ManifestLoader(context, userAgent, manifestUrl, drmProvider, callback);
        loader.start();
    }

    @Override
    public void release() {
        // Calling release again, or before buildRenderers, does nothing.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }

    }

    private static final class ManifestLoader
            implements com.google.android.exoplayer.j.j.b<com.google.android.exoplayer.h.c> {
        private final Context context;
        private final String userAgent;
        private final com.google.android.exoplayer.d.d drmProvider;
        private final com.google.android.exoplayer.j.j<com.google.android.exoplayer.h.c> manifestFetcher;
        private final DemoPlayer callback;

        /**
         * Set by cancel and read by both callbacks; once it is true, this loader never calls back
         * into the player. cancel does not touch manifestFetcher itself.
         */
        private boolean cancelled;

        public ManifestLoader(Context context, String userAgent, String manifestUrl,
                com.google.android.exoplayer.d.d drmProvider, DemoPlayer callback) {
            this.context = context;
            this.userAgent = userAgent;
            this.drmProvider = drmProvider;
            this.callback = callback;
            com.google.android.exoplayer.h.d parser = new com.google.android.exoplayer.h.d();
            // One manifestFetcher is created per loader, and all three chunk sources built later
            // are given this same instance.
            manifestFetcher = new com.google.android.exoplayer.j.j<com.google.android.exoplayer.h.c>(manifestUrl,
                    new com.google.android.exoplayer.i.k(userAgent, null),
                    parser);
        }

        public void start() {
            // Passes the looper of the player's main handler and this loader as the listener, so
            // results arrive through the two a methods below.
            manifestFetcher.a(callback.getMainHandler().getLooper(), this);
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void a(IOException exception) {
            if (cancelled) {
                return;
            }

            // A load failure surfaces as a renderer error, and no renderers are built.
            callback.onRenderersError(exception);
        }

        @Override
        public void a(com.google.android.exoplayer.h.c manifest) {
            if (cancelled) {
                return;
            }

            Handler mainHandler = callback.getMainHandler();
            // 64 KiB buffer segments
            f_2 allocator = new f_2(new com.google.android.exoplayer.i.i(65536));
            // bandwidthMeter reports to the player and is fed by all three data sources, just as
            // the allocator above is shared by all three sample sources.
            com.google.android.exoplayer.i.j bandwidthMeter =
                    new com.google.android.exoplayer.i.j(mainHandler, callback);
            
            com.google.android.exoplayer.d.e drmSessionManager = null;
            // A drmSessionManager is built from manifest.e.a only when manifest.e is set.
            // Otherwise it stays null, and the video and audio renderers receive null.
            if (manifest.e != null) {
                // When x.a is below 18, the build stops with a d.f error built from 1, and
                // onRenderers is never called.
                if (com.google.android.exoplayer.j.x.a < 18) {
                    callback.onRenderersError(new com.google.android.exoplayer.d.f(1));
                    return;
                }
                // If this fails, the error goes to the player and the build ends without
                // onRenderers.
                try {
                    drmSessionManager = new com.google.android.exoplayer.d.e(manifest.e.a,
                            callback.getDrmHandler(), drmProvider, null,
                            callback.getMainHandler(), callback);
                } catch (com.google.android.exoplayer.d.f e) {
                    callback.onRenderersError(e);
                    return;
                }
            }
            
            com.google.android.exoplayer.i.l videoDataSource =
                    new com.google.android.exoplayer.i.l(context, bandwidthMeter, userAgent);
            // Only the video chunk source gets h.a.a(context, true, false) and a k.a wrapped
            // around bandwidthMeter; audio and text pass null in that slot. All three use the same
            // 30 * 1000, that is 30000.
            com.google.android.exoplayer.h.b videoChunkSource = new com.google.android.exoplayer.h.b(
                    manifestFetcher, com.google.android.exoplayer.h.a.a(context, true, false),
                    videoDataSource, new com.google.android.exoplayer.b.k.a(bandwidthMeter),
                    30 * 1000);
            // The three sample sources differ only in their chunk source, the size argument, and
            // the last argument of 0, 1 or 2.
            com.google.android.exoplayer.b.f videoSampleSource = new com.google.android.exoplayer.b.f(videoChunkSource,
                    allocator, 13107200, mainHandler, callback, 0);
            // drmSessionManager goes to the video and audio renderers only; the text renderer is
            // built without it.
            com.google.android.exoplayer.r videoRenderer = new com.google.android.exoplayer.r(context, videoSampleSource,
                    com.google.android.exoplayer.o.a, 1, 5000, drmSessionManager, true,
                    mainHandler, callback, 50);

            // Each track type gets its own data source, but they all report to one
            // bandwidthMeter.
            com.google.android.exoplayer.i.l audioDataSource =
                    new com.google.android.exoplayer.i.l(context, bandwidthMeter, userAgent);
            com.google.android.exoplayer.h.b audioChunkSource = new com.google.android.exoplayer.h.b(
                    manifestFetcher, com.google.android.exoplayer.h.a.a(), audioDataSource, null,
                    30 * 1000);
            com.google.android.exoplayer.b.f audioSampleSource = new com.google.android.exoplayer.b.f(audioChunkSource,
                    allocator, 3538944, mainHandler, callback, 1);
            com.google.android.exoplayer.n audioRenderer = new com.google.android.exoplayer.n(audioSampleSource,
                    com.google.android.exoplayer.o.a, drmSessionManager, true, mainHandler, callback,
                    com.google.android.exoplayer.a.a.a(context), AudioManager.STREAM_MUSIC);

            com.google.android.exoplayer.i.l textDataSource =
                    new com.google.android.exoplayer.i.l(context, bandwidthMeter, userAgent);
            com.google.android.exoplayer.h.b textChunkSource = new com.google.android.exoplayer.h.b(
                    manifestFetcher, com.google.android.exoplayer.h.a.b(), textDataSource, null,
                    30 * 1000);
            com.google.android.exoplayer.b.f textSampleSource = new com.google.android.exoplayer.b.f(textChunkSource,
                    allocator, 131072, mainHandler, callback, 2);
            com.google.android.exoplayer.text.i textRenderer = new com.google.android.exoplayer.text.i(
                    textSampleSource, callback,
                    mainHandler.getLooper());
            
            
            // The array has four slots but only slots 0 to 2 are filled, so slot 3 reaches
            // onRenderers as null.
            com.google.android.exoplayer.z[] renderers = new com.google.android.exoplayer.z[4];
            renderers[0] = videoRenderer;
            renderers[1] = audioRenderer;
            renderers[2] = textRenderer;
            // The renderers and the shared bandwidthMeter go to the player together; this is the
            // loader's only success path.
            callback.onRenderers(renderers, bandwidthMeter);
        }
    }
}
