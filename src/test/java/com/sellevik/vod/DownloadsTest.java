/*
 * Tests downloading, listing, deleting and playing protected movie files through the app's screens
 * under Robolectric. Files reach the download directory through DownloadManager, where complete()
 * writes what the server serves and broadcasts completion, or directly through putFile(), whose
 * bytes start with the server's file for a title id. subscribe() saves a day pass on the server
 * and relaunches so the account is subscribed. licencesAskedFor() reads licence requests back from
 * ShadowLog. started() is shared with BuyingTest, and rows() and rowButton() read fresh row views
 * of the downloads list.
 */
package com.sellevik.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sellevik.vod.host.Host;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.ExpressPlayManager;
import com.sellevik.vod.utility.SelleVikHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Before
	public void boot() throws Exception {
		// A fresh Host first; the two resets below touch static and singleton state that would
		// otherwise carry over from an earlier test.
		Host.boot();
		ApiConstants.downloadIntentHandled = false;
		// The DRM runtime is down, as after the app's process starts.
		Field loaded = ExpressPlayManager.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		// ExpressPlayManager is one shared instance, reached by reflection here; its loaded flag
		// is set false for each test.
		loaded.set(ExpressPlayManager.getInstance(), false);
	}

	/** The user buys a day pass on the website and starts the app again: the account is subscribed. */
	private static void subscribe(Activity a) throws Exception {
		// The serial, prefixed "web-", serves as the purchase's data and token; the relaunch makes
		// the app re-read the account, and the portal flag shows the subscription took.
		String serial = ApiConstants.getDeviceSerial(a);
		SelleVikHelper.saveInAppPurchasedDayPass(ApiConstants.AccountSettings.getCachedUserId(), "1", "daypass_1", "web-" + serial,
				"web-" + serial, serial, "false", "false");
		BrowseTest.launch();
		assertTrue(ApiConstants.AccountSettings.getPortalEnabled());
	}

	private static String title(AlertDialog d) {
		// Null-safe so runUntil can poll before any alert exists.
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The next activity of that class that a started, null when none. */
	static Intent started(Activity a, Class<?> cls) {
		// Takes intents off Robolectric's started queue until one names cls; those passed over are
		// lost to later calls, and intents without a component are skipped.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	private static byte[] served(URL url) throws Exception {
		// Reads the whole response body of that URL.
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	/** A file of that size holding what the server's download of title id starts with; no id: no such start. */
	private static File putFile(Context c, String name, String id, int bytes) throws Exception {
		File dir = new File(ApiConstants.getDownloadDirPath(c));
		dir.mkdirs();
		File f = new File(dir, name);
		// A path starting with "/" resolves against apiBaseUrl's host and drops its path and
		// query.
		byte[] start = id == null ? new byte[0] : served(new URL(new URL(ApiConstants.apiBaseUrl), "/dl/" + id + ".mlv"));
		Files.write(f.toPath(), Arrays.copyOf(start, Math.max(bytes, start.length)));
		return f;
	}

	/** DownloadManager stores what the server sends and broadcasts the completion. */
	private static void complete(DownloadManager.Request request, long id) throws Exception {
		// Writes what the request's URI serves to its destination and marks the request
		// successful, as DownloadManager would.
		Files.write(Paths.get(shadowOf(request).getDestination().getPath()), served(new URL(shadowOf(request).getUri().toString())));
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The log is cleared just before the broadcast, so log checks afterwards see only what
		// this completion causes.
		ShadowLog.clear();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	/** The titles whose licence the app asked the server for since the log was cleared. */
	private static Set<String> licencesAskedFor() {
		Set<String> ids = new TreeSet<>();
		// Takes the MovieId parameter of each logged licence request; the TreeSet drops repeats
		// and sorts, giving e.g. [109, 110].
		Pattern request = Pattern.compile("GetLicenseAcquisitionActionToken.*&MovieId=(\\w+)&");
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
			Matcher m = request.matcher(l.msg);
			if (m.find()) {
				ids.add(m.group(1));
			}
		}
		return ids;
	}

	private static Intent detail(Activity a, String searchTerm) {
		// searchscope=2 with the term; the first hit is taken, and an empty result fails at
		// get(0).
		return new Intent(a, MovieDetailActivity.class).putExtra("movie_title", SelleVikHelper.fetchMovieItems(a, a.getResources(),
				ApiConstants.searchMoviesQuery + "&searchscope=2&searchtext=" + searchTerm, ApiConstants.movieType,
				ApiConstants.allTitlesType, ApiConstants.AccountSettings.getCachedUserId()).get(0));
	}

	private static DownloadedMoviesActivity openDownloads(Intent i) throws Exception {
		DownloadedMoviesActivity d = Robolectric.buildActivity(DownloadedMoviesActivity.class, i).setup().get();
		ListView list = (ListView) d.findViewById(R.id.downloadMovieList);
		// Waits for at least one row, so this cannot open a list that is meant to stay empty.
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() > 0, 20000));
		return d;
	}

	private static String rows(DownloadedMoviesActivity d) {
		ListView list = (ListView) d.findViewById(R.id.downloadMovieList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] {R.id.movieTitle, R.id.movieRunTime, R.id.fileSizeInMb, R.id.licenseExpiryDate}) {
				// Title, run time, size and licence state joined by " | ", with a newline after
				// the licence; an empty list gives "".
				sb.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.licenseExpiryDate ? "\n" : " | ");
			}
		}
		return sb.toString();
	}

	private static Button rowButton(DownloadedMoviesActivity d, int position, int id) {
		ListView list = (ListView) d.findViewById(R.id.downloadMovieList);
		// The button is taken from a freshly made row view, not the one on screen.
		return (Button) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void downloadButtonEnqueuesTheFileAndItsNotificationOpensTheDownloads() throws Exception {
		WelcomeListActivity welcome = BrowseTest.launch();
		// The detail screen of the first "fjord" hit, as the catalogue's spotlight opens it.
		Intent detail = detail(welcome, "fjord");
		MovieDetailActivity movie = Robolectric.buildActivity(MovieDetailActivity.class, detail).setup().get();
		Button download = (Button) movie.findViewById(R.id.download_button);
		assertEquals(View.VISIBLE, download.getVisibility());
		// A new user has no subscription: the button offers the buying options.
		download.performClick();
		assertNotNull(started(movie, BuyingOptionsActivity.class));
		subscribe(welcome);
		download.performClick();
		assertTrue(Host.runUntil(() -> "Download movie".equals(title(dialog())), 20000));
		assertEquals("This download is 504.0MB. Download Tides of the Fjord now?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The user allows storage access at the prompt.
		assertTrue(Host.runUntil(() -> shadowOf(movie).getLastRequestedPermission() != null, 5000));
		ShadowActivity.PermissionsRequest ask = shadowOf(movie).getLastRequestedPermission();
		// Robolectric records the permission request without answering it; the test delivers the
		// grant itself.
		movie.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Download started", title(dialog()));
		assertEquals("Downloading...", download.getText().toString());
		DownloadManager dm = (DownloadManager) movie.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertTrue(shadowOf(request).getUri().toString().endsWith("/dl/109.mlv"));
		// The file name joins title id 109 and the title with underscores.
		File file = new File(ApiConstants.getDownloadDirPath(movie), "109_Tides_of_the_Fjord.mlv");
		assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());

		// 0L and later 1L are passed as the ids of the first and second request.
		complete(request, 0L);
		NotificationManager nm = (NotificationManager) movie.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under STATUS_SUCCESSFUL as its id.
		assertTrue(Host.runUntil(() -> shadowOf(nm).getNotification(DownloadManager.STATUS_SUCCESSFUL) != null, 20000));
		Notification done = shadowOf(nm).getNotification(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals("Tides of the Fjord", shadowOf(done).getContentTitle().toString());
		assertEquals("Download complete", shadowOf(done).getContentText().toString());
		// The download is reported to the server and the licence is fetched for it.
		assertTrue(Host.runUntil(() -> ShadowLog.getLogs().stream().filter(l -> l.msg.contains("AddWatchEvent functionResult: true")
				|| l.msg.contains("License sucessfully aquired for 109")).count() == 2, 20000));

		// The notification's saved content intent opens the welcome screen, which goes on to the
		// downloads list.
		WelcomeListActivity fromNotification = Robolectric.buildActivity(WelcomeListActivity.class,
				shadowOf(done.contentIntent).getSavedIntent()).setup().get();
		DownloadedMoviesActivity downloads = openDownloads(started(fromNotification, DownloadedMoviesActivity.class));
		// 0MB: the stored file is under one megabyte, and the size is shown rounded down, as
		// 1572864 bytes showing 1MB in the next test bears out.
		assertEquals("Tides of the Fjord | 1 hr | 0MB | No valid license\n", rows(downloads));

		// The same title again: it is on the device already.
		Robolectric.buildActivity(MovieDetailActivity.class, detail).setup().get().findViewById(R.id.download_button).performClick();
		assertEquals("Already downloaded", title(dialog()));

		// A second title (storage access was allowed at the first prompt): each file's own licence is asked for.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildActivity(MovieDetailActivity.class, detail(welcome, "owls")).setup().get()
				.findViewById(R.id.download_button).performClick();
		assertTrue(Host.runUntil(() -> "Download movie".equals(title(dialog())), 20000));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> shadowOf(dm).getRequestCount() == 2, 5000));
		complete(shadowOf(dm).getRequest(1), 1L);
		assertTrue(Host.runUntil(() -> licencesAskedFor().size() == 2, 20000));
		assertEquals("[109, 110]", licencesAskedFor().toString());
		assertEquals("Owls at Dusk | 55 min | 0MB | No valid license\nTides of the Fjord | 1 hr | 0MB | No valid license\n",
				rows(openDownloads(new Intent(welcome, DownloadedMoviesActivity.class))));
	}

	@Test
	public void downloadedMoviesListEachFileWithItsLicenceState() throws Exception {
		WelcomeListActivity welcome = BrowseTest.launch();
		putFile(welcome, "105_Paper_Kites.mlv", "105", 3 * 1024 * 1024 / 2);
		putFile(welcome, "112_Orbit_of_Ice.MLV", null, 100);
		putFile(welcome, "notes.txt", null, 10);
		ListView rows = (ListView) welcome.findViewById(android.R.id.list);
		int row = 0;
		// Finds the "Downloaded movies" entry by its adapter item text; the loop has no end check
		// and assumes the entry exists.
		while (!"Downloaded movies".equals(String.valueOf(rows.getAdapter().getItem(row)))) {
			row++;
		}
		rows.performItemClick(rows.getChildAt(row), row, row);
		DownloadedMoviesActivity downloads = openDownloads(started(welcome, DownloadedMoviesActivity.class));
		// a file that is not a protected one still shows, with no run time
		assertEquals("Orbit of Ice |  | 0MB | No valid license\nPaper Kites | 1 hr 20 min | 1MB | No valid license\n", rows(downloads));
		// The empty-list description stays hidden once files are listed.
		assertEquals(View.GONE, downloads.findViewById(R.id.downloadedMoviesDescriptionTextView).getVisibility());
		downloads.findViewById(R.id.downloaded_movies_help_text).performClick();
		assertEquals("Downloaded movies", title(dialog()));
		shadowOf(downloads).clickMenuItem(R.id.menu_refresh_downloaded_movies);
		assertEquals("Screen refreshed", ShadowToast.getTextOfLatestToast());
		shadowOf(welcome).clickMenuItem(R.id.menu_downloaded_movies);
		assertNotNull(started(welcome, DownloadedMoviesActivity.class));
	}

	@Test
	public void playNeedsALicenceAndTheRuntimeRefusesTheServersToken() throws Exception {
		WelcomeListActivity welcome = BrowseTest.launch();
		putFile(welcome, "105_Paper_Kites.mlv", "105", 10);
		DownloadedMoviesActivity downloads = openDownloads(new Intent(welcome, DownloadedMoviesActivity.class));
		rowButton(downloads, 0, R.id.playMovie).performClick();
		assertEquals("No license", title(dialog()));
		assertNull(started(downloads, DownloadedMoviesPlayerActivity.class));
		// Without a subscription no licence is asked for.
		rowButton(downloads, 0, R.id.aquireLicense).performClick();
		assertEquals("No subscription", title(dialog()));

		subscribe(welcome);
		ShadowLog.clear();
		rowButton(downloads, 0, R.id.aquireLicense).performClick();
		// The latest dialog is the progress shown while the licence is fetched.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(Host.runUntil(() -> "Error".equals(title(dialog())), 20000));
		assertEquals("Something went wrong. Please try again.", shadowOf(dialog()).getMessage().toString());
		assertTrue(licencesAskedFor().contains("105"));
		assertFalse(progress.isShowing());
		assertTrue(dialog().isShowing());
		// The failed fetch leaves the row's licence state unchanged.
		assertEquals("Paper Kites | 1 hr 20 min | 0MB | No valid license\n", rows(downloads));
		// The server cannot be reached: no answer to show, and the progress goes away.
		ApiConstants.apiBaseUrl = "https://127.0.0.1:1/vodapi.php?";
		rowButton(downloads, 0, R.id.aquireLicense).performClick();
		ProgressDialog unanswered = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.runUntil(() -> !unanswered.isShowing(), 20000));
	}

	@Test
	public void deleteRemovesTheFileOnlyWhenConfirmed() throws Exception {
		WelcomeListActivity welcome = BrowseTest.launch();
		File kites = putFile(welcome, "105_Paper_Kites.mlv", "105", 10);
		File orbit = putFile(welcome, "112_Orbit_of_Ice.mlv", "112", 10);
		DownloadedMoviesActivity downloads = openDownloads(new Intent(welcome, DownloadedMoviesActivity.class));
		// Row 1 is Paper Kites; the list shows Orbit of Ice at 0.
		rowButton(downloads, 1, R.id.deleteMovie).performClick();
		assertEquals("Delete Paper Kites from this device?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs pending work before checking, so a deletion wrongly queued by Cancel would show.
		Host.run(100);
		assertTrue(kites.exists());
		rowButton(downloads, 1, R.id.deleteMovie).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> !kites.exists(), 5000));
		assertTrue(orbit.exists());
		assertEquals("Orbit of Ice | 1 hr 5 min | 0MB | No valid license\n", rows(downloads));
		rowButton(downloads, 0, R.id.deleteMovie).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> !orbit.exists(), 5000));
		assertEquals("", rows(downloads));
		// With no files left the description shows again.
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.downloadedMoviesDescriptionTextView).getVisibility());
	}

	@Test
	public void aDownloadedFileEndsInThePlayerErrorWithoutALicence() throws Exception {
		File kites = putFile(RuntimeEnvironment.getApplication(), "105_Paper_Kites.mlv", "105", 10);
		DownloadedMoviesPlayerActivity player = Robolectric.buildActivity(DownloadedMoviesPlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DownloadedMoviesPlayerActivity.class)
						.putExtra("movieFullPathAndName", kites.getAbsolutePath())).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.downloadedMovieVideoView);
		// The player asks the runtime's local proxy for the file, which refuses it: no licence.
		HttpURLConnection media = (HttpURLConnection) new URL(shadowOf(video).getVideoURIString()).openConnection();
		assertEquals(403, media.getResponseCode());
		// The video is still in the START state: Robolectric's VideoView does not play, so no
		// error comes by itself.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// The test fires the error listener itself with an unknown error and an IO extra.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals("Playback error", title(dialog()));
		assertEquals("This movie cannot be played right now. Please try again later.", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertTrue(player.isFinishing());
		// Opened by the URI of a file whose name has a space; the proxy closes with the screen.
		File spaced = putFile(RuntimeEnvironment.getApplication(), "105_Paper Kites.mlv", "105", 10);
		ActivityController<DownloadedMoviesPlayerActivity> byUri = Robolectric.buildActivity(DownloadedMoviesPlayerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(spaced))).setup();
		URL proxied = new URL(shadowOf((VideoView) byUri.get().findViewById(R.id.downloadedMovieVideoView)).getVideoURIString());
		assertEquals(403, ((HttpURLConnection) proxied.openConnection()).getResponseCode());
		byUri.pause().stop().destroy();
		// After destroy nothing accepts connections at the proxy's address, so connecting throws
		// ConnectException.
		assertThrows(ConnectException.class, () -> ((HttpURLConnection) proxied.openConnection()).getResponseCode());
	}
}
