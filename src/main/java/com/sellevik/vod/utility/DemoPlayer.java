/*
 * Wraps a player engine for the activity: prepare() asks the RendererBuilder for renderers, the
 * builder answers through onRenderers or onRenderersError, and the engine's own state changes come
 * back through onPlayerStateChanged. The building and engine paths end in reportState, which
 * merges the building flag with the engine's state and tells the Listener set only when the pair
 * of play-when-ready and state differs from the last one sent. Playback commands go straight to
 * the engine, and getPlayerControl hands the on-screen controls a wrapper around the same engine.
 * The listener lists are copy-on-write, so a callback may add a listener while the others are
 * being notified.
 */
package com.sellevik.vod.utility;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.PlayerEngine;
import com.google.android.exoplayer.i_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps the player: a RendererBuilder makes the renderers (at once or after a manifest load) and
 * hands them back through onRenderers, and state changes and errors go to the listeners. While the
 * renderers are being built the state reads as preparing.
 */
public class DemoPlayer implements i_2.Listener,
    com.google.android.exoplayer.r.a, com.google.android.exoplayer.n.a,
    com.google.android.exoplayer.b.f.a, com.google.android.exoplayer.f.j.a,
    com.google.android.exoplayer.e.h.a, com.google.android.exoplayer.i.j.a,
    com.google.android.exoplayer.d.e.a, com.google.android.exoplayer.text.h,
    com.google.android.exoplayer.g.b.a<List<com.google.android.exoplayer.g.a.d>> {

  /** Builds the renderers for a player and passes them to onRenderers (or onRenderersError). */
  public interface RendererBuilder {
    void buildRenderers(DemoPlayer player);

    /**
     * Called before each build and on release; HlsRendererBuilder uses it to drop the answer of a
     * playlist fetch still in flight.
     */
    void release();
  }

  public interface Listener {
    void onStateChanged(boolean playWhenReady, int playbackState);

    void onError(Exception e);

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
        float pixelWidthHeightRatio);
  }

  public interface StateListener {
    void onId3Metadata(List<com.google.android.exoplayer.g.a.d> id3Metadata);
  }

  public interface InfoListener {
  }

  public interface InternalErrorListener {
  }

  // The playback states ExoPlayerActivity reads.
  public static final int STATE_IDLE = i_2.STATE_IDLE;
  public static final int STATE_PREPARING = i_2.STATE_PREPARING;
  public static final int STATE_BUFFERING = i_2.STATE_BUFFERING;
  public static final int STATE_READY = i_2.STATE_READY;
  public static final int STATE_ENDED = i_2.STATE_ENDED;

  private final RendererBuilder rendererBuilder;
  private final i_2 player;
  private final MediaController.MediaPlayerControl playerControl;
  private final Handler mainHandler;
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<InfoListener> infoListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<InternalErrorListener> internalErrorListeners =
      new CopyOnWriteArrayList<>();

  /**
   * True from prepare() until the builder answers or release() runs; while set, reportState
   * reports STATE_PREPARING whatever the engine's state is.
   */
  private boolean buildingRenderers;
  private boolean backgrounded;
  private Surface surface;
  /**
   * The last pair sent to listeners; because it starts at false and STATE_IDLE, a first report of
   * a paused idle player sends nothing.
   */
  private boolean lastReportedPlayWhenReady;
  private int lastReportedState = STATE_IDLE;

  public DemoPlayer(RendererBuilder rendererBuilder, SessionManager tracker) {
    this.rendererBuilder = rendererBuilder;
    mainHandler = new Handler(Looper.getMainLooper());
    player = new PlayerEngine();
    player.addListener(this);
    // Play, pause and seek made through the controller are reported as watch events.
    playerControl = new WatchTrackingPlayer(player, tracker);
  }

  public MediaController.MediaPlayerControl getPlayerControl() {
    return playerControl;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void addStateListener(StateListener listener) {
    stateListeners.add(listener);
  }

  public void addInfoListener(InfoListener listener) {
    infoListeners.add(listener);
  }

  public void addInternalErrorListener(InternalErrorListener listener) {
    internalErrorListeners.add(listener);
  }

  public void setSurface(Surface surface) {
    this.surface = surface;
  }

  public void blockingClearSurface() {
    surface = null;
  }

  public void setBackgrounded(boolean backgrounded) {
    this.backgrounded = backgrounded;
  }

  public boolean isBackgrounded() {
    return backgrounded;
  }

  /**
   * Releasing first lets the builder drop an earlier build still running before the flag goes up,
   * and reportState runs before buildRenderers so listeners see preparing even when a builder
   * answers at once inside that call.
   */
  public void prepare() {
    rendererBuilder.release();
    buildingRenderers = true;
    reportState();
    rendererBuilder.buildRenderers(this);
  }

  /** Called by the RendererBuilder with the renderers it built. */
  public void onRenderers(com.google.android.exoplayer.z[] renderers,
      com.google.android.exoplayer.i.j bandwidthMeter) {
    // Cleared before the engine is prepared, so the state changes it then reports read as its own
    // state instead of preparing.
    buildingRenderers = false;
    player.prepare(renderers);
  }

  /** Called by the RendererBuilder when it could not build the renderers. */
  public void onRenderersError(Exception e) {
    // Listeners get the error first, then a state report that now reads the engine's own state
    // instead of preparing.
    buildingRenderers = false;
    for (Listener listener : listeners) {
      listener.onError(e);
    }
    reportState();
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    player.setPlayWhenReady(playWhenReady);
  }

  public boolean getPlayWhenReady() {
    return player.getPlayWhenReady();
  }

  public void seekTo(long positionMs) {
    player.seekTo(positionMs);
  }

  public long getCurrentPosition() {
    return player.getCurrentPosition();
  }

  /**
   * The flag is cleared without a state report, and the builder's release lets HlsRendererBuilder
   * drop an answer that is still on its way.
   */
  public void release() {
    rendererBuilder.release();
    buildingRenderers = false;
    surface = null;
    player.release();
  }

  public Handler getMainHandler() {
    return mainHandler;
  }

  /** The looper DRM sessions run on. */
  public Looper getDrmHandler() {
    return mainHandler.getLooper();
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int state) {
    // The arguments are not used; reportState reads both values back from the engine so that the
    // building flag can override the state.
    reportState();
  }

  private void reportState() {
    boolean playWhenReady = player.getPlayWhenReady();
    // Example: while building, with the engine ready and playWhenReady true, listeners get (true,
    // STATE_PREPARING); once building ends the next report sends (true, STATE_READY), and a repeat
    // of that pair sends nothing.
    int state = buildingRenderers ? STATE_PREPARING : player.getPlaybackState();
    if (lastReportedPlayWhenReady != playWhenReady || lastReportedState != state) {
      lastReportedPlayWhenReady = playWhenReady;
      lastReportedState = state;
      for (Listener listener : listeners) {
        listener.onStateChanged(playWhenReady, state);
      }
    }
  }
}
