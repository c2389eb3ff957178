/*
 * Plays one movie full screen. onCreate reads the movie item and start position from the intent,
 * and builds the watch-session tracker and the key-aware media controller. The lifecycle callbacks
 * then call startPlayback and pausePlayback, which create or tear down the DemoPlayer through
 * preparePlayer and releasePlayer. The player, its event logger and playerPosition are shared
 * state: releasePlayer saves the position in milliseconds and the next preparePlayer seeks to it,
 * so a release must come before every rebuild. Player callbacks report the end of playback and
 * errors, resize the video frame and log metadata, while play and stop events go to the
 * SessionManager.
 */
package com.sellevik.vod;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.h_2;
import com.google.android.exoplayer.j.x;
import com.google.android.exoplayer.text.a_2;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.ContentLicense;
import com.sellevik.vod.utility.DemoPlayer;
import com.sellevik.vod.utility.DrmProvider;
import com.sellevik.vod.utility.EventLogger;
import com.sellevik.vod.utility.HlsRendererBuilder;
import com.sellevik.vod.utility.ManifestPlaybackSource;
import com.sellevik.vod.utility.ManifestRendererBuilder;
import com.sellevik.vod.utility.MovieItem;
import com.sellevik.vod.utility.SessionManager;
import com.sellevik.vod.utility.UriRendererBuilder;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

/**
 * An activity that plays media using {@link DemoPlayer}.
 */
public class ExoPlayerActivity extends Activity
    implements SurfaceHolder.Callback, com.google.android.exoplayer.a.b.b_2, DemoPlayer.StateListener,
        DemoPlayer.Listener {

  /**
   * Shared by every instance of this activity and set up once in the static block to accept only
   * cookies from the server that sent them; onCreate installs it as the process-wide default
   * cookie handler.
   */
  private static final CookieManager cookieManager;

  private AspectRatioFrameLayout videoFrame;
  private SurfaceView surfaceView;
  private TextView titleView;
  private MediaController mediaController;
  private View shutter;

  private com.google.android.exoplayer.a.b audioCapabilitiesReceiver;

  /**
   * Null while no playback is active; it is created only in preparePlayer and cleared only in
   * releasePlayer.
   */
  private DemoPlayer player;
  private EventLogger eventListener;
  private boolean paused;

  AlertDialog errorDialog = null;
  AlertDialog infoDialog = null;

  private Uri contentUri;
  private int contentType;
  private String contentId;
  private String provider;

  /**
   * Resume position in milliseconds, seeded from the intent's start seconds and overwritten with
   * the live position on each release.
   */
  private long playerPosition;
  /**
   * Set for each new player and again after an error, so the next preparePlayer call runs prepare
   * once and then clears it.
   */
  private boolean pendingPrepare;
  SessionManager watchTracker;
  MovieItem movieItem;
  int startPositionSeconds;


  static {
    cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  // Activity lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_exo_player);
    View root = findViewById(R.id.root);
    // Consumes every touch but toggles the controller only on the press, so one tap shows or hides
    // it once rather than twice.
    root.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          toggleControls();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        }
        return true;
      }
    });
    root.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back, escape and menu return false so the activity's default handling applies; all other
        // keys go to the media controller, whose seek keys are handled in KeyMediaController.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_MENU) {
          return false;
        }
        return mediaController.dispatchKeyEvent(event);
      }
    });

    // The movie item extra must be present, because the SessionManager construction below
    // dereferences it and would throw otherwise.
    movieItem = getIntent().getParcelableExtra("movie_item");
    startPositionSeconds = getIntent().getIntExtra("movie_start_position_seconds", 0 );
    // Converted to the milliseconds that preparePlayer passes to seekTo; a start of 90 seconds
    // becomes 90000.
    playerPosition = startPositionSeconds * 1000L;
    watchTracker = new SessionManager(movieItem.getContentId(), movieItem.getRuntimeMinutes(), this);
    shutter = findViewById(R.id.shutter);
    videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
    surfaceView = (SurfaceView) findViewById(R.id.surface_view);
    surfaceView.getHolder().addCallback(this);
    titleView = (TextView) findViewById(R.id.movie_title_view);
    // Given the same tracker as the player, so stops triggered from keys are reported to the same
    // session.
    mediaController = new KeyMediaController(this, watchTracker);
    mediaController.setAnchorView(root);

    // The handler is replaced only when a different one is installed, so repeated creations leave
    // it as it is.
    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }
    // Registered with this activity as its listener and started with a(); onDestroy calls b() on
    // it.
    audioCapabilitiesReceiver = new com.google.android.exoplayer.a.b(this, this);
    audioCapabilitiesReceiver.a();
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Any running player is released first, which saves its position; that position is then
    // overwritten by the new intent's start position, and the next startPlayback reads the
    // replaced intent.
    releasePlayer();
    startPositionSeconds = intent.getIntExtra("movie_start_position_seconds", 0);
    playerPosition = startPositionSeconds * 1000;
    setIntent(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Playback starts in onStart only when x.a exceeds 23, otherwise in onResume; onStop and
    // onPause split pausing the same way.
    if (x.a > 23) {
      startPlayback();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Also covers the case above 23 where onStart left player null.
    if (x.a <= 23 || player == null) {
      startPlayback();
    }
  }

  private void startPlayback() {
    Intent intent = getIntent();
    contentUri = intent.getData();
    // An explicit content_type extra wins; otherwise the type is inferred from the type extra or
    // from the URI's last path segment.
    contentType = intent.getIntExtra("content_type",
            inferContentType(contentUri, intent.getStringExtra("type")));
    contentId = intent.getStringExtra("content_id");
    provider = intent.getStringExtra("provider");

    titleView.setText(movieItem.getTitle());

    initCaptions();

    // When a storage permission request is made, preparation waits for onRequestPermissionsResult;
    // an existing player is only brought back to the foreground.
    if (player == null) {
      if (!requestStoragePermission()) {
        preparePlayer(true);
      }
    } else {
      player.setBackgrounded(false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (x.a <= 23) {
      pausePlayback();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (x.a > 23) {
      pausePlayback();
    }
  }

  private void pausePlayback() {
    if (!paused) {
      releasePlayer();
    } else {
      player.setBackgrounded(true);
    }
    // The shutter covers the surface until onVideoSizeChanged hides it again for the next player.
    shutter.setVisibility(View.VISIBLE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    audioCapabilitiesReceiver.b();
    releasePlayer();
  }

  /**
   * Rebuilds the player while keeping its play-when-ready and backgrounded flags; releasePlayer
   * saves the position first, so the new player seeks back to it. Nothing happens when no player
   * exists.
   */
  @Override
  public void a(com.google.android.exoplayer.a.a info) {
    if (player == null) {
      return;
    }
    boolean backgrounded = player.isBackgrounded();
    boolean playWhenReady = player.getPlayWhenReady();
    releasePlayer();
    preparePlayer(playWhenReady);
    player.setBackgrounded(backgrounded);
  }

  // Permission management methods

  /**
   * Checks whether it is necessary to ask for permission to read storage. If necessary, it also
   * requests permission.
   *
   * @return true if a permission request is made. False if it is not necessary.
   */
  @TargetApi(23)
  private boolean requestStoragePermission() {
    if (needsStoragePermission(contentUri)) {
      requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
      return true;
    }
    return false;
  }

  @TargetApi(23)
  private boolean needsStoragePermission(Uri uri) {
    // All three conditions must hold: x.a of at least 23, x.a(uri) true, and read access not yet
    // granted.
    return x.a >= 23 && x.a(uri)
            && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Only the first result is checked and the request code is ignored; an empty result array
    // counts as a denial and closes the activity.
    if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      preparePlayer(true);
    } else {
      Toast.makeText(getApplicationContext(), R.string.storage_permission_denied,
              Toast.LENGTH_LONG).show();
      finish();
    }
  }

  // Internal methods

  private DemoPlayer.RendererBuilder buildRendererBuilder() {
    String userAgent = x.a(this, "ExoPlayerDemo");
    // Each content type maps to one renderer builder, and all of them get the same user agent and
    // the content URI. Type 0 also builds a license from the content_id and provider extras, and
    // an unmapped type throws.
    switch (contentType) {
      case 0:
          ContentLicense license = new ContentLicense(contentId, provider);
          return new HlsRendererBuilder(this, userAgent, contentUri.toString(), license);
      case 1:
          return new ManifestPlaybackSource(this, userAgent, contentUri.toString(), new DrmProvider());
      case 2:
          return new ManifestRendererBuilder(this, userAgent, contentUri.toString());
      case 3:
          return new UriRendererBuilder(this, userAgent, contentUri);
      default:
        throw new IllegalStateException("Unsupported type: " + contentType);
    }
  }

  private void preparePlayer(boolean playWhenReady) {
    if (player == null) {
      player = new DemoPlayer(buildRendererBuilder(), watchTracker);
      player.addListener(this);
      player.addStateListener(this);
      // The seek is set before prepare so that the new player starts at the saved position rather
      // than at zero.
      player.seekTo(playerPosition);
      pendingPrepare = true;
      mediaController.setMediaPlayer(player.getPlayerControl());
      mediaController.setEnabled(true);

      eventListener = new EventLogger();
      eventListener.start();
      player.addListener(eventListener);
      player.addInfoListener(eventListener);
      player.addInternalErrorListener(eventListener);

      // Every new player sends a play event, including players rebuilt on an audio capabilities change.
      // The event always carries the intent's start position, not the restored one.
      watchTracker.sendEvent(ApiConstants.playAction, startPositionSeconds);
      Log.i("TrackWatchEvent", "Start: " + startPositionSeconds);
    }
    // Also true for an existing player after onError, which makes this call prepare that player
    // again.
    if (pendingPrepare) {
      player.prepare();
      pendingPrepare = false;
    }
    // The surface is handed over here as well as in surfaceCreated, since it may already exist
    // when the player is built.
    player.setSurface(surfaceView.getHolder().getSurface());
    player.setPlayWhenReady(playWhenReady);
  }

  private void releasePlayer() {
    if (player != null) {
      // The position is read before release so the next preparePlayer resumes there; a release at
      // 125000 ms leads to seekTo(125000).
      playerPosition = player.getCurrentPosition();
      player.release();
      player = null;
      eventListener.stop();
      eventListener = null;
    }
  }

  // DemoPlayer.Listener implementation
  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    // At the end state a stop event in whole seconds is sent and the activity finishes; 5400250 ms
    // is reported as 5400. The logging below still runs for this call.
    if (playbackState == DemoPlayer.STATE_ENDED) {
      watchTracker.sendEvent(ApiConstants.stopAction, (int)(player.getCurrentPosition()/ 1000));
      Log.i("TrackWatchEvent", "Stop: " + (int)(player.getCurrentPosition()/ 1000));
      finish();
    }
    String text = "playWhenReady=" + playWhenReady + ", playbackState=";
    switch(playbackState) {
      case DemoPlayer.STATE_BUFFERING:
        text += "buffering";
        break;
      case DemoPlayer.STATE_ENDED:
        text += "ended";
        break;
      case DemoPlayer.STATE_IDLE:
        text += "idle";
        break;
      case DemoPlayer.STATE_PREPARING:
        text += "preparing";
        break;
      case DemoPlayer.STATE_READY:
        text += "ready";
        break;
      default:
        text += "unknown";
        break;
    }
    Log.i("PlayerActivity", "Current Position: " + (player.getCurrentPosition()/ 1000));
    Log.i("PlayerActivity", text);
  }

  @Override
  public void onError(Exception e) {
    // Only the recognized exception types produce a message, and any other error surfaces only as
    // the shown controls; every error marks the player for preparing again.
    String errorString = null;
    if (e instanceof com.google.android.exoplayer.d.f) {
      com.google.android.exoplayer.d.f eDrm = (com.google.android.exoplayer.d.f) e;
      // The x.a below 18 check comes first, so in that case the not-supported message is used
      // whatever the a field holds; otherwise an a of 1 selects the unsupported-scheme message.
      if (x.a < 18) {
        errorString = getString(R.string.error_drm_not_supported);
      } else if (eDrm.a == 1) {
        errorString = getString(R.string.error_drm_unsupported_scheme);
      } else {
        errorString = getString(R.string.error_drm_unknown);
      }
    } else if (e instanceof h_2
        && e.getCause() instanceof com.google.android.exoplayer.p.a) {
      com.google.android.exoplayer.p.a decoderInitializationException =
          (com.google.android.exoplayer.p.a) e.getCause();
      // A null c picks the message from the cause and the b flag, each message naming a; otherwise
      // the message names c.
      if (decoderInitializationException.c == null) {
        if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer.q.b) {
          errorString = getString(R.string.error_querying_decoders);
        } else if (decoderInitializationException.b) {
          errorString = getString(R.string.error_no_secure_decoder,
              decoderInitializationException.a);
        } else {
          errorString = getString(R.string.error_no_decoder,
              decoderInitializationException.a);
        }
      } else {
        errorString = getString(R.string.error_instantiating_decoder,
            decoderInitializationException.c);
      }
    }
    if (errorString != null) {
      Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
    }
    pendingPrepare = true;
    showControls();
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
      float pixelWidthHeightRatio) {
    // Hiding the shutter on a size report reveals the video. The pixel ratio scales the width, so
    // 1280x720 with a ratio of 1.0 gives about 1.78, and a zero height falls back to 1 to avoid
    // dividing by zero.
    shutter.setVisibility(View.GONE);
    videoFrame.setAspectRatio(
        height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
  }

  // User controls

  private void toggleControls() {
    if (mediaController.isShowing()) {
      mediaController.hide();
    } else {
      showControls();
    }
  }

  private void showControls() {
    // Guards against the controller not yet existing, since onError can call this too.
    if (mediaController != null) {
      // A timeout of 0 keeps the controller visible until it is hidden explicitly.
      mediaController.show(0);
    }
  }

  @Override
  public void onId3Metadata(List<com.google.android.exoplayer.g.a.d> id3Metadata) {
    // Each item is logged with fields chosen by its runtime class; a class not matched here logs
    // only its e field.
    for (com.google.android.exoplayer.g.a.d id3 : id3Metadata) {
      if (id3 instanceof com.google.android.exoplayer.g.a.h) {
        com.google.android.exoplayer.g.a.h txxxFrame = (com.google.android.exoplayer.g.a.h) id3;
        Log.i("PlayerActivity", String.format("ID3 TimedMetadata %s: description=%s, value=%s",
                txxxFrame.e, txxxFrame.a, txxxFrame.b));
      } else if (id3 instanceof com.google.android.exoplayer.g.a.f) {
        com.google.android.exoplayer.g.a.f privFrame = (com.google.android.exoplayer.g.a.f) id3;
        Log.i("PlayerActivity", String.format("ID3 TimedMetadata %s: owner=%s",
                privFrame.e, privFrame.a));
      } else if (id3 instanceof com.google.android.exoplayer.g.a.c) {
        com.google.android.exoplayer.g.a.c geobFrame = (com.google.android.exoplayer.g.a.c) id3;
        Log.i("PlayerActivity", String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                geobFrame.e, geobFrame.a, geobFrame.b, geobFrame.c));
     } else if (id3 instanceof com.google.android.exoplayer.g.a.a) {
        com.google.android.exoplayer.g.a.a apicFrame = (com.google.android.exoplayer.g.a.a) id3;
        Log.i("PlayerActivity", String.format("ID3 TimedMetadata %s: mimeType=%s, description=%s",
                apicFrame.e, apicFrame.a, apicFrame.b));
      } else if (id3 instanceof com.google.android.exoplayer.g.a.g) {
        com.google.android.exoplayer.g.a.g commFrame = (com.google.android.exoplayer.g.a.g) id3;
        Log.i("PlayerActivity", String.format("ID3 TimedMetadata %s: description=%s",
                commFrame.e, commFrame.a));
      } else {
        Log.i("PlayerActivity", String.format("ID3 TimedMetadata %s", id3.e));
      }
    }
  }

  // SurfaceHolder.Callback implementation

  @Override
  public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3) {
    // Do nothing.
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (player != null) {
      // A recreated surface is handed to a live player; when none exists, preparePlayer sets it
      // later.
      player.setSurface(holder.getSurface());
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (player != null) {
      // Detaches the surface from the player, blocking, before the holder's surface goes away.
      player.blockingClearSurface();
    }
  }

  private void initCaptions() {
    final a_2 captionStyle;
    // At x.a of 19 and above, the style and font scale are read from the system captioning
    // settings; below that the default a_2.a is taken.
    if (x.a >= 19) {
      captionStyle = getCaptionStyle();
      getCaptionFontScale();
    } else {
      captionStyle = a_2.a;
    }
  }

  @TargetApi(19)
  private float getCaptionFontScale() {
    CaptioningManager captioningManager =
        (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
    return captioningManager.getFontScale();
  }

  @TargetApi(19)
  private a_2 getCaptionStyle() {
    CaptioningManager captioningManager =
        (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
    return a_2.a(captioningManager.getUserStyle());
  }

  private static int inferContentType(Uri uri, String fileExtension) {
    // A non-empty type extra gets a leading dot, so 'm3u8' becomes '.m3u8' and has the same form
    // as a path segment; otherwise the URI's last path segment is used.
    String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension
            : uri.getLastPathSegment();
    return x.g(lastPathSegment);
  }

  /**
   * Adds fixed-step seeking to the dpad and media keys, and reports a stop event to the session
   * when back or escape is pressed.
   */
  private static final class KeyMediaController extends MediaController {

    private SessionManager tracker;
    private MediaPlayerControl playerControl;

    public KeyMediaController(Context context, SessionManager watchTracker) {
      super(context);
      tracker = watchTracker;
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl playerControl) {
      super.setMediaPlayer(playerControl);
      // Kept for the key handling; dispatchKeyEvent needs this set before any key arrives, which
      // preparePlayer does.
      this.playerControl = playerControl;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      int keyCode = event.getKeyCode();
      // Forward and back seeks act on key-down only but consume both down and up. At 60000 ms,
      // forward goes to 75000 and rewind to 55000. Keys the player cannot seek with fall through
      // to the base controller.
      if (playerControl.canSeekForward() && (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
              || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          playerControl.seekTo(playerControl.getCurrentPosition() + 15000); // milliseconds
          show();
        }
        return true;
      } else if (playerControl.canSeekBackward() && (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
              || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          playerControl.seekTo(playerControl.getCurrentPosition() - 5000); // milliseconds
          show();
        }
        return true;
      } else if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
        // Reported once per press, on the key-down; both go on to the base controller.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          // Integer division reports whole seconds, so 42900 ms is sent as 42.
          tracker.sendEvent(ApiConstants.stopAction, (playerControl.getCurrentPosition() / 1000));
          Log.i("TrackWatchEvent", "Stop: " + (playerControl.getCurrentPosition() / 1000));
        }
      }
      return super.dispatchKeyEvent(event);
    }
  }
}
