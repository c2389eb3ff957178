/*
 * Lists the .mlv movie files in the download directory, reads each file's run time, content id and
 * stored license expiry through the DRM library, and lets the user play, delete or fetch a license
 * for each row. reloadMovieList rebuilds the shared DownloadedMovies.movies list that the adapter
 * shows. Each row button carries its list index as a tag, and the click handlers use that index to
 * look the movie up again. Rows are only built once ExpressPlayHelper reports the runtime
 * licensed, and onResume starts that initialization when the directory holds files. A license
 * fetch runs in LicenseAcquireTask and ends by reloading the list, and dialogs are kept in fields
 * so onPause and onDestroy can close them.
 */
package com.sellevik.vod;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.Runtime;
import com.intertrust.wasabi.licensestore.License;
import com.intertrust.wasabi.licensestore.LicenseStore;
import com.intertrust.wasabi.media.MediaFile;
import com.intertrust.wasabi.media.MediaInfo;
import com.intertrust.wasabi.media.TrackInfo;
import com.sellevik.vod.utility.DisplaySettings;
import com.sellevik.vod.utility.DownloadedMovie;
import com.sellevik.vod.utility.DownloadedMovies;
import com.sellevik.vod.utility.ExpressPlayHelper;
import com.sellevik.vod.utility.MovieListAdapter;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.ApiConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class DownloadedMoviesActivity extends ActionBarActivity {

	private static String LOG_TAG = "DownloadedMoviesActivity";
	TextView descriptionTextView;
	TextView helpTextView;
	private ListView movieListView;
	ProgressDialog licenseProgressDialog;
	ProgressDialog loadingDialog;
	/**
	 * Kept as a field because the delete dialog's Yes listener runs later and reads it;
	 * playMovieOnClickHandler declares its own local of the same name instead.
	 */
	DownloadedMovie selectedMovie;
	MovieListAdapter movieAdapter;
	/**
	 * Every dialog this screen shows is stored in one of these fields so onPause can close it; a
	 * null field is skipped.
	 */
	AlertDialog deleteConfirmationDialog = null;
	AlertDialog noInternetDialog = null;
	AlertDialog noSubscriptionDialog = null;
	AlertDialog helpDialog = null;
	AlertDialog noValidLicenseDialog = null;
	AlertDialog serviceErrorDialog = null;
	AlertDialog serviceMessageDialog = null;
	AlertDialog refreshDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_downloaded_movies);

			// Offline, the Up arrow is hidden and the subtitle shows the offline message instead
			// of the rental info.
			if (isOnline()) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
			} else {
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setSubtitle(getString(R.string.offline_mode_message));
			}

			descriptionTextView = (TextView) findViewById(R.id.downloadedMoviesDescriptionTextView);
			helpTextView = (TextView) findViewById(R.id.downloaded_movies_help_text);
			helpTextView.setPaintFlags(helpTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			// movieAdapter must be assigned before reloadMovieList runs, since that method clears
			// it first and notifies it after each added movie.
			movieAdapter = new MovieListAdapter(this);
			this.setMovieListAdapter(movieAdapter);
			reloadMovieList();

		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
	}

	/*
	 * Reloads the movie list based on the files on disk.
	 */
	public void reloadMovieList() {
		// Each rebuild starts from a cleared adapter; every movie found below is appended to
		// DownloadedMovies.movies, from which the row buttons' index tags are resolved.
		movieAdapter.clear();
		String downloadDirPath = ApiConstants.getDownloadDirPath(this);
		File downloadDir = new File(downloadDirPath);
		if (downloadDir.exists()) {
			// The match ignores case, so "X_Y.MLV" is listed as well as "x_y.mlv".
			FilenameFilter filter = new FilenameFilter() {
				// only files with .mlv extension
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".mlv");
				}
			};

			File[] movieFiles = downloadDir.listFiles(filter);

			// Sorting is skipped for zero or one file. Files compare by the title taken from their
			// names, case-sensitively, so "B1_Alpha.mlv" comes before "A9_Zulu.mlv" and any
			// upper-case title before a lower-case one.
			if (movieFiles != null && movieFiles.length > 1) {
				Arrays.sort(movieFiles, new Comparator<Object>() {
					// Scratch values, overwritten on every comparison.
					String title1;
					String title2;

					@Override
					public int compare(Object o1, Object o2) {
						return compareFiles((File) o1, (File) o2);
					}

					public int compareFiles(File f1, File f2) {
						title1 = extractMovieTitle(f1.getName());
						title2 = extractMovieTitle(f2.getName());
						return title1.compareTo(title2);
					}
				});
			}

			// No matching files (or a null listing) shows the empty-state texts instead of rows.
			int entryCount = movieFiles == null ? 0 : movieFiles.length;
			if (entryCount <= 0) {
				descriptionTextView.setVisibility(View.VISIBLE);
				helpTextView.setVisibility(View.VISIBLE);
			} else {
				// Without a licensed runtime the method returns with the list empty and the two
				// texts' visibility left as it was.
				if (ExpressPlayHelper.isLicensed() == false) {
					return;
				}

				if (movieFiles.length > 0) {
					Log.d(LOG_TAG, "Hide message stating that there are no downloaded movies to display");
					descriptionTextView.setVisibility(View.GONE);
					helpTextView.setVisibility(View.GONE);
				}

				try {
					// One store serves the whole loop, and expired licenses are purged before any
					// lookup.
					LicenseStore store = new LicenseStore();
					// Remove all expired licenses in the store.
					store.expungeExpiredLicenses();

					for (int movieIndex = 0; movieIndex < movieFiles.length; movieIndex++) {
						DownloadedMovie movie = new DownloadedMovie();
						// One-element array because findLicensesByContentIds takes an array; it is
						// filled with the content id of the file's first track.
						String[] contentIds = new String[1];

						String fileName = movieFiles[movieIndex].getName();
						// Integer division in both steps: 1,572,864 bytes gives "1MB", and any
						// file under 1,048,576 bytes shows "0MB".
						long fileSize = (movieFiles[movieIndex].length() / 1024) / 1024;
						String fileSizeStr = fileSize + "MB";
						String movieFileName = movieFiles[movieIndex].getAbsolutePath();
						// Id and title come from the file name split at its first underscore; a
						// name without an underscore or a dot makes substring throw
						// StringIndexOutOfBoundsException, which the catches in this method do not
						// handle.
						String movieId = extractContentId(fileName);
						String title = extractMovieTitle(fileName);
						String duration = "";
						String validLicense = "";

						// If opening the file throws ErrorCodeException, licenses stays null and
						// duration stays "", so the movie is listed as unlicensed with no run
						// time.
						try {
							License[] licenses = null;
							try {
								MediaFile mp4File = new MediaFile(movieFileName);
								MediaInfo mi = mp4File.getMediaInfo();
								TrackInfo[] infos = mp4File.getTrackInfoArray();

								Log.d(LOG_TAG, "Movie File Full Path: " + movieFileName);
								Log.d(LOG_TAG, "Movie Duration: " + mi.getDuration());

								contentIds[0] = infos[0].getContentId();
								// The reported duration is divided by 1000 before formatting:
								// 5,400,000 becomes 5,400.
								duration = ApiConstants.formatDuration(mi.getDuration() / 1000, getResources());

								licenses = store.findLicensesByContentIds(contentIds);
							} catch (ErrorCodeException error) {
								error.printStackTrace();
							}

							// A null or empty result, or an expiration value of -1, marks the
							// movie unlicensed; only the first license found is consulted.
							if (licenses == null || licenses.length <= 0 || licenses[0].getExpirationData() == -1) {
								validLicense = this.getString(R.string.no_valid_license);
								movie.setExpiryDate(validLicense);
								movie.setLicensed(false);
							} else {
								// The expiration value is multiplied by 60 to get seconds, and
								// formatExpiryDate multiplies by 1000 again: 29,000,000 gives
								// 1,740,000,000 s, then 1,740,000,000,000 ms.
								Log.d(LOG_TAG, "License Expiry Epoch: " + licenses[0].getExpirationData() * 60L);
								movie.setExpiryDate(this.getString(R.string.licensed_until, formatExpiryDate(licenses[0].getExpirationData() * 60L)));
								movie.setLicensed(true);
							}

							movie.setId(movieId);
							movie.setTitle(title);
							movie.setRunTime(duration);
							movie.setFileSize(fileSizeStr);
							movie.setFilePath(movieFileName);
							// The thumbnail field holds the first track's content id, which
							// acquireLicenseOnClickHandler later passes on.
							movie.setThumbnailUrl(contentIds[0]);

						} catch (Exception error) {
							error.printStackTrace();
						}
						// The movie is added even when reading it failed, so every matching file
						// gets a row, possibly with only some fields set.
						DownloadedMovies.movies.add(movie);
						movieAdapter.notifyDataSetChanged();
					}

					// Close the store.
					store.close();
				} catch (ErrorCodeException error) {
					error.printStackTrace();
				}
			}
		} else {
			// A missing directory shows the same empty-state texts as an empty one.
			descriptionTextView.setVisibility(View.VISIBLE);
			helpTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called by ExpressPlayHelper once the DRM runtime is up: the list, which stays empty until
	 * then, is filled.
	 */
	public void onRuntimeInitialized() {
		reloadMovieList();
	}

	/**
	 * The substring starts at the underscore itself, which replace turns into a space and trim
	 * removes: "ABC123_My_Movie.mlv" gives "_My_Movie", then " My Movie", then "My Movie".
	 */
	private String extractMovieTitle(String filename) {
		int idxStart = filename.indexOf("_");
		int idxEnd = filename.lastIndexOf(".");
		return filename.substring(idxStart, idxEnd).replace("_", " ").trim();
	}

	/**
	 * Everything before the first underscore: "ABC123_My_Movie.mlv" gives "ABC123".
	 */
	private String extractContentId(String filename) {
		int idx = filename.indexOf("_");
		return filename.substring(0, idx);
	}

	/**
	 * Takes seconds since the epoch and always formats in UTC, e.g. 0 gives "1-Jan-1970 12:00 AM";
	 * month and AM/PM words follow the device locale.
	 */
	private String formatExpiryDate(long unixTime) {
		Date date = new Date(unixTime * 1000L);
		DateFormat sdf = new SimpleDateFormat("d-MMM-yyyy h:mm a");
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		return sdf.format(date);
	}

	/**
	 * Looks the list view up once and caches it.
	 */
	protected ListView getMovieListView() {
		if (movieListView == null) {
			movieListView = (ListView) findViewById(R.id.downloadMovieList);
		}
		return movieListView;
	}

	protected void setMovieListAdapter(ListAdapter adapter) {
		getMovieListView().setAdapter(adapter);
	}

	public void playMovieOnClickHandler(View v) {
		try {
			// get the button id
			Button button = (Button) v;
			// The tag must be an Integer index into DownloadedMovies.movies; any other tag or a
			// stale index throws and is only logged.
			int i = (Integer) button.getTag();

			// mark the selected movie
			DownloadedMovie selectedMovie = DownloadedMovies.movies.get(i);

			// Only a movie found licensed during the last reload plays; the absolute path travels
			// under the "movieFullPathAndName" extra, which DownloadedMoviesPlayerActivity reads.
			if (selectedMovie.isLicensed()) {
				String fullPathAndName = selectedMovie.getFilePath();
				Log.d(LOG_TAG, "Movie File Path: " + fullPathAndName);

				Toast.makeText(this, this.getString(R.string.playing) + " " + selectedMovie.getTitle(), Toast.LENGTH_LONG).show();
				Intent playerIntent = new Intent(this, DownloadedMoviesPlayerActivity.class);
				playerIntent.putExtra("movieFullPathAndName", fullPathAndName);

				// start player activity
				startActivity(playerIntent);

			} else {
				noValidLicenseDialog = new AlertDialog.Builder(this).setTitle(R.string.no_valid_license_title)
						.setMessage(R.string.no_valid_license_message).setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok, null).show();
			}

			Log.d(LOG_TAG, "Play Movie button tapped");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in IO Thread", e);
		}
	}

	public void aquireLicenseOnClickHandler(View v) {
		try {
			// get the button id
			Button button = (Button) v;
			int i = (Integer) button.getTag();

			// mark the selected movie
			DownloadedMovie selMovie = DownloadedMovies.movies.get(i);

			// Offline shows the no-internet dialog; online, the portal setting chooses between
			// fetching a license and showing the no-subscription dialog.
			if (isOnline()) {
				ApiConstants.AccountSettings options = null;
				if (options.getPortalEnabled()) {

					// Passes the movie id and the stored track content id as acquireLicense's
					// second and third arguments.
					acquireLicense(this, selMovie.getId(), selMovie.getThumbnailUrl());
				} else {
					noSubscriptionDialog = new AlertDialog.Builder(this)
							.setTitle(R.string.download_license_no_subscription_title)
							.setMessage(R.string.download_license_no_subscription_message).setIcon(R.drawable.ic_launcher)
							.setPositiveButton(R.string.button_ok, null).show();
				}
			} else {
				noInternetDialog = new AlertDialog.Builder(this).setTitle(R.string.download_license_no_internet_title)
						.setMessage(R.string.download_license_no_internet_message).setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok, null).show();
			}
			Log.d(LOG_TAG, "Renew License button tapped");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in IO Thread", e);
		}
	}

	public void deleteMovieOnClickHandler(View v) {
		try {
			// get the button id
			Button button = (Button) v;
			int i = (Integer) button.getTag();
			// mark the selected movie
			selectedMovie = DownloadedMovies.movies.get(i);
			// ask for confirmation from the user
			deleteConfirmationDialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.delete_confirmation_message, selectedMovie.getTitle())).setCancelable(false)
					.setTitle(R.string.delete_confirmation_title).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							File f = new File(selectedMovie.getFilePath());
							f.delete();
							Toast.makeText(DownloadedMoviesActivity.this,
									selectedMovie.getTitle() + " " + getString(R.string.deleted), Toast.LENGTH_LONG).show();
							reloadMovieList();
						}
					}).setNegativeButton(R.string.button_no, null).show();

			Log.d(LOG_TAG, "Delete Movie button tapped");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in IO Thread", e);
		}
	}

	/**
	 * Runtime.checkLicense throwing ErrorCodeException is what marks a license as needed; only
	 * then is the subscriber id read and the background task started. When the check passes, the
	 * list is simply reloaded.
	 */
	public void acquireLicense(Context context, String title, String movieId) {
		SharedPreferences settings;

		boolean licenseAcquireNeeded = false;
		// initialise DRM runtime
		ExpressPlayHelper.initializeRuntime(context);
		// check to see if an offline license exists for this movie
		try {
			Runtime.checkLicense(movieId);
			Log.d(LOG_TAG, "License already exists for " + title);
			Toast.makeText(this, this.getString(R.string.licensed_acquired), Toast.LENGTH_LONG).show();
			this.reloadMovieList();
		} catch (ErrorCodeException e) {
			licenseAcquireNeeded = true;
			e.printStackTrace();
		}

		if (licenseAcquireNeeded) {
			// get the shared preference
			settings = context.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE);
			// Read from private preferences, falling back to ApiConstants.defaultUserId when
			// nothing was stored.
			String subscriberId = settings.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);

			LicenseAcquireTask task = new LicenseAcquireTask(subscriberId, title, context);
			task.execute();
		}

	}
	
	public void onDownloadedMoviesHelpClick(View buttonView) {
		helpDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.downloaded_movie_help_message)).setCancelable(false)
				.setTitle(R.string.downloaded_movies_help_title).setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.button_ok, null).show();
	}

	private boolean isOnline() {
		return NetworkUtils.isConnected(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Open dialogs are closed whenever the screen leaves the foreground; any of these fields
		// may still be null.
		dismissDialog(deleteConfirmationDialog);
		dismissDialog(noInternetDialog);
		dismissDialog(noSubscriptionDialog);
		dismissDialog(helpDialog);
		dismissDialog(noValidLicenseDialog);
		dismissDialog(serviceErrorDialog);
		dismissDialog(serviceMessageDialog);
		dismissDialog(refreshDialog);
	}

	@Override
	public void onDestroy() {
		// Progress dialogs are closed only on destroy, so the license spinner stays up across a
		// pause.
		dismissProgressDialog(licenseProgressDialog);
		dismissProgressDialog(loadingDialog);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			String downloadDirPath = ApiConstants.getDownloadDirPath(this);
			File downloadDir = new File(downloadDirPath);
			if (downloadDir.exists()) {
				// Unlike reloadMovieList this counts every file, not only .mlv ones; a null
				// listing throws and is caught below.
				File[] movieFiles = downloadDir.listFiles();
				// Initialization starts only when files exist and the runtime is not yet licensed;
				// a resume with a licensed runtime does nothing here.
				if (movieFiles.length > 0 && ExpressPlayHelper.isLicensed() == false) {
					// Get the DRM Engine ready
					ExpressPlayHelper.startInitialization(this, loadingDialog, refreshDialog, false, true);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in IO Thread", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_downloaded_movies, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Refresh rebuilds the whole activity, so onCreate and onResume run again rather than just
		// reloadMovieList.
		if (item.getItemId() == R.id.menu_refresh_downloaded_movies) {
			Toast.makeText(this, this.getString(R.string.screen_refreshed), Toast.LENGTH_LONG).show();
			recreateActivity();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	void recreateActivity() {
		// recreate exists from API 11. Older devices restart through the launching intent, with
		// transitions set to 0,0 around finish and startActivity so no animation shows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recreate();
		} else {
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);

			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Any exception from dismiss is swallowed, so closing is best effort.
	 */
	private void dismissDialog(AlertDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// nothing
		}
	}

	private void dismissProgressDialog(ProgressDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// nothing
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around the network call in
	 * doInBackground; the spinner goes into the activity's field so onDestroy can also close it.
	 */
	private class LicenseAcquireTask extends AsyncTask<Void, Void, DisplaySettings> {

		String subscriberId;
		String movieTitle;
		Context context;

		public LicenseAcquireTask(String subscriberId, String movieTitle, Context context) {
			this.subscriberId = subscriberId;
			this.movieTitle = movieTitle;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits for handleLicenseResult.
			licenseProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.processing), true, false);
		}

		@Override
		protected DisplaySettings doInBackground(Void... params) {
			return requestLicense(params);
		}

		@Override
		protected void onPostExecute(DisplaySettings displaySettings) {
			handleLicenseResult(displaySettings);
		}

		protected DisplaySettings requestLicense(Void... params) {
			// Runs on the background thread; its result is handed to handleLicenseResult on the UI
			// thread.
			return SelleVikHelper.requestLicense(subscriberId, movieTitle);
		}

		protected void handleLicenseResult(DisplaySettings displaySettings) {
			// A finishing activity gets no dialogs or toasts.
			if (isFinishing()) {
				return;
			}
			// Three outcomes: enabled processes the hint as a service token and reloads; visible
			// shows the server's label and value; anything else just closes the spinner. Every
			// branch closes the spinner.
			if (displaySettings.isEnabled()) {
				try {
					Runtime.processServiceToken(displaySettings.getHint());
					Toast.makeText(DownloadedMoviesActivity.this, DownloadedMoviesActivity.this.getString(R.string.licensed_acquired),
							Toast.LENGTH_LONG).show();
					// The reload comes after the token is processed, so the newly stored license
					// is found by the lookup.
					reloadMovieList();
					dismissProgressDialog(licenseProgressDialog);
				} catch (ErrorCodeException e) {
					dismissProgressDialog(licenseProgressDialog);
					serviceErrorDialog = new AlertDialog.Builder(context)
						.setTitle(R.string.error_title)
						.setMessage(R.string.error_try_again_message)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok, null).show();

					e.printStackTrace();
				}

				Log.d(LOG_TAG, "License sucessfully aquaired for " + movieTitle);

			} else if (displaySettings.isVisible()) {
				dismissProgressDialog(licenseProgressDialog);
				serviceMessageDialog = new AlertDialog.Builder(context)
						.setTitle(displaySettings.getLabel()).setMessage(displaySettings.getValue())
				.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, null).show();
			} else {
				dismissProgressDialog(licenseProgressDialog);
			}
		}
	}

}
