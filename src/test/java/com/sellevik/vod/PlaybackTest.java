/*
 * Robolectric tests of playback started from the detail screen: the ExoPlayer activity for
 * previews, rented titles and other content types, the legacy MoviePlayerActivity under the
 * blackberryTypeId device type, and a cast session. Playing time is made by idling the main
 * looper's clock, and each reported watch event is checked through the bookmark position read back
 * for the cached user. Titles are opened, accounts signed in and dialogs answered with
 * MovieDetailTest's static helpers, whose boot and end reset state around each test.
 */
package com.sellevik.vod;

import static com.sellevik.vod.MovieDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.google.android.gms.cast.*;
import com.google.android.gms.cast.framework.*;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sellevik.vod.host.Host;
import com.sellevik.vod.utility.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;

/** J12-J14 from the detail screen; the server's bookmark (the last watch event's position) shows each event. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * boot and end only touch static state, so a throwaway MovieDetailTest instance runs them just
	 * as JUnit would.
	 */
	@Before
	public void boot() throws Exception {
		new MovieDetailTest().boot();
	}

	@After
	public void end() {
		new MovieDetailTest().end();
	}

	static boolean bookmarkIs(String movieId, int seconds) throws Exception {
		// Positions are whole seconds; the wait ends once getBookmarkPosition gives exactly the
		// number asked for.
		return Host.runUntil(() -> SelleVikHelper.getBookmarkPosition(ApiConstants.AccountSettings.getCachedUserId(), movieId) == seconds, 20000);
	}

	/** Waits until the player has its renderers (the playlist fetched), then plays for that long. */
	static void play(ExoPlayerActivity player, long seconds) throws Exception {
		// Private fields are read by name through ReflectionHelpers, so renaming player in
		// ExoPlayerActivity breaks this only at run time.
		assertTrue(Host.runUntil(() -> ((DemoPlayer) ReflectionHelpers.getField(player, "player")).getPlayerControl().getDuration() > 0, 20000));
		play(seconds);
	}

	static void play(long seconds) {
		// idleFor moves the main looper's clock forward by that many seconds and runs every task
		// due in that span, so play(30) stands for thirty seconds watched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static void key(Activity player, int keyCode) {
		// A down and an up event make one full key press.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	static <T extends Activity> ActivityController<T> press(Activity detail, int button, Class<T> player) throws Exception {
		detail.findViewById(button).performClick();
		Intent intent = started(detail);
		// The full class name must match, so a detail screen that picks the other player fails
		// here rather than later.
		assertEquals(player.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(player, intent).setup();
	}

	@Test
	public void aPreviewPlaysReportsItsEventsAndItsEndLeadsToBuyingOptions() throws Exception {
		ActivityController<MovieDetailActivity> detail = open("101");
		ExoPlayerActivity player = press(detail.get(), R.id.watch_movie_button, ExoPlayerActivity.class).get();
		// The detail is paused and stopped as when a player covers it; only after it is restarted
		// is the next activity it started expected to be buying options.
		detail.pause().stop();
		assertTrue(player.getIntent().getDataString().contains("/hls/preview_101.m3u8?"));
		assertEquals("River of Stars", text(player, R.id.movie_title_view));
		play(player, 30);
		key(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertTrue(bookmarkIs("101", 30));
		key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);  // 15 s on: a pause and a seek
		// 30 seconds played plus the 15 of the seek gives 45.
		assertTrue(bookmarkIs("101", 45));
		// Back on the shown controller: one stop report for the press, not one per key event
		MediaController controls = ReflectionHelpers.getField(player, "mediaController");
		controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// ShadowLog keeps every entry since the test began, so a count of 1 also shows the earlier
		// pause and seek were not logged as stops.
		assertEquals(1, ShadowLog.getLogsForTag("TrackWatchEvent").stream().filter(l -> l.msg.startsWith("Stop")).count());
		// 45 plus 255 is 300 seconds, the five-minute preview, so the bookmark lands on 300 at its
		// end.
		play(255);  // the five-minute preview ends: stop reported, player closed
		assertTrue(bookmarkIs("101", 300));
		assertTrue(player.isFinishing());
		detail.restart().resume();
		assertEquals(".BuyingOptionsActivity", opened(detail.get()));
	}

	@Test
	public void aRentedTitleResumesAtTheServersBookmarkLocallyAndOnTheCastDevice() throws Exception {
		signIn("bob", "secret2");
		MovieDetailActivity d = open("109").get();
		d.findViewById(R.id.rent_button).performClick();
		assertTrue(dialogIs("Rent movie"));
		ok();
		assertTrue(dialogIs("Movie rented"));
		ok();
		ActivityController<ExoPlayerActivity> full = press(d, R.id.watch_movie_button, ExoPlayerActivity.class);
		// The full stream has no "preview_" before its file name, unlike the preview in the test
		// above.
		assertTrue(full.get().getIntent().getDataString().contains("/hls/109.m3u8?"));
		play(full.get(), 600);
		key(full.get(), KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertTrue(bookmarkIs("109", 600));
		full.pause().stop().destroy();

		MovieDetailActivity again = open("109").get();
		assertTrue(buttonsAre(again, "Resume|Play from beginning (24 hours left)|Add to watch list"));
		ExoPlayerActivity resumed = press(again, R.id.resume_playing_button, ExoPlayerActivity.class).get();
		play(resumed, 60);
		key(resumed, KeyEvent.KEYCODE_MEDIA_PAUSE);
		// 60 more seconds give 660 only if the Resume button started playback at the 600-second
		// bookmark.
		assertTrue(bookmarkIs("109", 660));

		CastSession session = new CastSession("s1");
		CastContext.getSharedInstance(again).getSessionManager().startSession(session);
		again.findViewById(R.id.resume_playing_button).performClick();
		assertTrue(Host.runUntil(() -> session.getRemoteMediaClient().getMediaStatus() != null, 20000));
		// The cast load starts at the same 660-second bookmark, given in milliseconds.
		assertEquals(660000, session.getRemoteMediaClient().getMediaStatus().getStreamPosition());
	}

	@Test
	public void aFullLengthTokenTheServerRefusesEndsInThePlayerErrorDialog() throws Exception {
		// Only the app's in-process rental list holds the title, which is enough for the detail
		// screen to offer watching it.
		ApiConstants.titleList.add("102");  // the app takes the title as rented; the server has no rental
		MovieDetailActivity d = open("102").get();
		assertTrue(buttonsAre(d, "Watch now (0 hours left)|Watch list"));
		d.findViewById(R.id.watch_movie_button).performClick();
		assertTrue(dialogIs("Playback error: This movie cannot be played right now."));
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void theOtherContentTypesBuildThroughTheirRendererBuilders() throws Exception {
		// Plain HTTP on a loopback port the system picks; the manifest URL below is built from the
		// port it got.
		HttpServer smooth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		smooth.createContext("/film.ism/Manifest", x -> {
			byte[] manifest = "<SmoothStreamingMedia><ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\"/></SmoothStreamingMedia>".getBytes();
			x.sendResponseHeaders(200, manifest.length);
			x.getResponseBody().write(manifest);
			x.close();
		});
		smooth.start();
		try {
			MovieDetailActivity detail = open("107").get();
			detail.findViewById(R.id.watch_movie_button).performClick();
			Intent hls = started(detail);
			Uri ism = Uri.parse("http://127.0.0.1:" + smooth.getAddress().getPort() + "/film.ism");
			// by extra: 0 licensed HLS, 3 a plain URI; by the URL: SmoothStreaming with DRM; by the type extra: 0
			Object[][] cases = {{hls.getData(), 0, null, 300}, {hls.getData(), 3, null, 10}, {ism, null, null, 10}, {hls.getData(), null, "mpd", 300}};
			for (Object[] c : cases) {
				// new Intent(hls) copies the started intent with its extras, so only the data and
				// these two extras differ between cases.
				Intent intent = new Intent(hls).setData((Uri) c[0]).putExtra("type", (String) c[2]).putExtra("content_type", (Integer) c[1]);
				// putExtra with a null Integer still stores the key with a null value; removeExtra
				// drops it so the activity finds no content_type at all.
				if (c[1] == null) intent.removeExtra("content_type");
				ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
				play(player, (Integer) c[3]);  // to its end (10 s: a length no source knows), which closes it
				assertTrue(Host.runUntil(player::isFinishing, 20000));
			}
		} finally {
			// Runs in finally so the local server shuts down even when an assertion fails.
			smooth.stop(0);
		}
	}

	@Test
	public void theLegacyPlayerOnBlackBerryReportsItsEventsAndAsksBeforeExit() throws Exception {
		// deviceTypeId is static, so it is saved and put back in finally; otherwise later tests
		// would still run as that device type.
		int deviceType = ApiConstants.deviceTypeId;
		ApiConstants.deviceTypeId = ApiConstants.blackberryTypeId;
		try {
			MoviePlayerActivity player = press(open("108").get(), R.id.watch_movie_button, MoviePlayerActivity.class).get();
			VideoView video = (VideoView) player.findViewById(R.id.my_Video_View);
			MediaPlayer media = prepared(video);
			assertTrue(shadowOf(video).getVideoURIString().contains("/hls/preview_108.m3u8?"));
			MoviePlayerFragment fragment = (MoviePlayerFragment) player.getSupportFragmentManager().getFragments().get(0);
			assertTrue(Host.runUntil(() -> fragment.streamSession != null, 20000));  // play reported
			play(20);
			// a seek on the controller's bar, then the platform player's info once it moved: reported as a seek
			SeekBar bar = (SeekBar) ((ViewGroup) fragment.playbackController.getChildAt(0)).getChildAt(1);
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
			shadowOf(media).invokeInfoListener(MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
			// 20 seconds were played before the seek, so it is reported at 20; ten more seconds
			// before Back give the 30 of the stop.
			assertTrue(bookmarkIs("108", 20));
			play(10);
			video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("Stop playback: Stop watching this movie?", dialog());
			ok();
			assertTrue(bookmarkIs("108", 30));
			assertTrue(Host.runUntil(player::isFinishing, 20000));
			// offline when the next one prepared: no report set its session, and a confirmed exit still leaves
			MoviePlayerActivity offline = press(open("108").get(), R.id.watch_movie_button, MoviePlayerActivity.class).get();
			VideoView view = (VideoView) offline.findViewById(R.id.my_Video_View);
			assertTrue(Host.runUntil(() -> shadowOf(view).getVideoURIString() != null, 20000));
			shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			prepared(view);
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ok();
			assertTrue(offline.isFinishing());
		} finally {
			ApiConstants.deviceTypeId = deviceType;
		}
	}

	/** The platform player behind the legacy player's video view prepares the stream it was given. */
	static MediaPlayer prepared(VideoView video) throws Exception {
		assertTrue(Host.runUntil(() -> shadowOf(video).getVideoURIString() != null, 20000));
		String stream = shadowOf(video).getVideoURIString();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(300000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(stream);
		media.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		return media;
	}

	@Test
	public void castingLoadsTheTitleOnTheSessionAndReportsItsStatus() throws Exception {
		MovieDetailActivity d = open("111").get();
		CastSession session = new CastSession("s1");  // connected after the screen opened: its listener takes it
		CastContext.getSharedInstance(d).getSessionManager().startSession(session);
		d.findViewById(R.id.watch_movie_button).performClick();
		RemoteMediaClient client = session.getRemoteMediaClient();
		assertTrue(Host.runUntil(() -> client.getMediaStatus() != null, 20000));
		MediaInfo info = client.getMediaInfo();
		assertTrue(info.getContentId().contains("/hls/preview_111.m3u8?"));
		assertEquals("Deep Space Relay", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertTrue(info.getMetadata().getImages().get(0).getUrl().toString().endsWith("/img/poster.png"));
		assertNull(shadowOf(d).getNextStartedActivity());  // nothing plays on the phone
		MovieDetailFragment fragment = (MovieDetailFragment) d.getSupportFragmentManager().getFragments().get(0);
		assertTrue(Host.runUntil(() -> fragment.playbackSession != null, 20000));  // play reported
		// A pause at 42000 ms becomes a 42-second bookmark; playing at 100000 ms then gives 100.
		client.setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, 42000);
		assertTrue(bookmarkIs("111", 42));
		client.setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, 100000);
		assertTrue(bookmarkIs("111", 100));
		client.setStreamDuration(240000);
		// Going idle after a 240000 ms duration is set yields 240 seconds, the stream's length,
		// not the 0 passed as the position.
		client.setPlayerState(MediaStatus.PLAYER_STATE_IDLE, 0);
		assertTrue(bookmarkIs("111", 240));

		// The cast options must name ExpandedControlsActivity as the expanded controller, and that
		// activity must start and be shown on its own.
		assertEquals(ExpandedControlsActivity.class.getName(), new CastOptionsProvider().getCastOptions(d).getCastMediaOptions().getExpandedControllerActivityClassName());
		assertTrue(Robolectric.buildActivity(ExpandedControlsActivity.class).setup().get().getWindow().getDecorView().isShown());
	}
}
