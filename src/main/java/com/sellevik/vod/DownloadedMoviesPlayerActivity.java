/*
 * Plays one downloaded movie file through the DRM library's PlaylistProxy. onCreate takes the file
 * path from the "movieFullPathAndName" extra or the intent's data URI, starts the proxy, logs the
 * file's content id and metadata, and hands the proxy's local URL to a VideoView. Reaching the end
 * closes the screen, and any error, from the player or from opening the file, shows a dialog whose
 * OK closes it. Back and the Escape key go through confirmExit, which asks first only while video
 * is playing. The proxy is started in onCreate and stopped in onDestroy.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.intertrust.wasabi.Attribute;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.media.MediaFile;
import com.intertrust.wasabi.media.PlaylistProxy;

public class DownloadedMoviesPlayerActivity extends ActionBarActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, View.OnKeyListener {

	private static String LOG_TAG = "DownloadedMoviesPlayerActivity";
	VideoView videoView;
	String moviePath;
	/**
	 * Stays null if starting it throws, so makeUrl below then fails and the error dialog is shown
	 * instead.
	 */
	private PlaylistProxy playlistProxy = null;
	AlertDialog exitConfirmationDialog = null;
	AlertDialog errorDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_downloaded_movies_player);
			// fetch the movie path from the intent extras or data
			Intent intent = getIntent();
			// get the path from the extras
			moviePath = intent.getStringExtra("movieFullPathAndName");
			// fall back to the intent data path if no extra was provided
			if (moviePath == null) {
				if (intent.getData() != null) {
					// getPath() decodes percent escapes, so a path with a space reaches MediaFile
					// as a space, not "%20".
					moviePath = intent.getData().getPath();
				}
			}
			if (moviePath != null) {
				Log.d(LOG_TAG, "Provided file: " + moviePath);
			} else {
				Log.d(LOG_TAG, "Provided file was null ");
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		videoView = (VideoView) findViewById(R.id.downloadedMovieVideoView);

		// listen for the completion of the video
		videoView.setOnCompletionListener(this);
		// Set error listener
		videoView.setOnErrorListener(this);
		// Set on key listener
		videoView.setOnKeyListener(this);

		// Passing false hides the fast-forward and rewind buttons.
		MediaController mediaController = new MediaController(this, false);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		// PlaylistProxy
		try {
			playlistProxy = new PlaylistProxy();
			playlistProxy.start();
		} catch (ErrorCodeException e) {
			Log.e(LOG_TAG, "playlist proxy error: " + e.getLocalizedMessage());
		}

		// The file is treated as PDCF content, and that type is copied into the params given to
		// makeUrl.
		ContentType contentType = ContentType.PDCF;

		PlaylistProxy.MediaSourceParams p = new PlaylistProxy.MediaSourceParams();
		p.sourceContentType = contentType.getSourceContentType();

		try {

			Log.d(LOG_TAG, "Movie File Full Path: " + moviePath);

			// The MediaFile is opened only to log its content id and metadata, including each
			// child when the value is an Attribute[]; playback itself goes through the proxy URL.
			MediaFile mediaFile = new MediaFile(moviePath);
			String contentId = mediaFile.getContentId();
			Log.d(LOG_TAG, "Content ID: " + contentId);

			Attribute attribute = mediaFile.getMetadata();
			Log.d(LOG_TAG, "Attribute Name: " + attribute.getName());
			Log.d(LOG_TAG, "Attribute Value: " + attribute.getValue());

			Object object = attribute.getValue();

			if (object instanceof Attribute[]) {
				Attribute[] value = (Attribute[]) object;
				for (int i = 0; i < value.length; ++i) {
					Log.d(LOG_TAG, "Child Attribute Name: " + value[i].getName());
					Log.d(LOG_TAG, "Child Attribute Value: " + value[i].getValue());
				}
			}

			String proxyUrl = "";
			// SINGLE_FILE makes the proxy serve just the one local file at moviePath.
			PlaylistProxy.MediaSourceType playlistType = PlaylistProxy.MediaSourceType.SINGLE_FILE;
			proxyUrl = playlistProxy.makeUrl(moviePath, playlistType, p);

			Log.d(LOG_TAG, "Proxy URL: " + proxyUrl);

			videoView.setVideoURI(Uri.parse(proxyUrl));
			videoView.start();
		} catch (Exception e) {
			Log.e(LOG_TAG, "playback error: " + e.getLocalizedMessage());
			e.printStackTrace();
			// The same error dialog as the player's, whose OK closes the screen.
			onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}

	}

	/**
	 * Reaching the end of the video closes the player and returns to the list.
	 */
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	/**
	 * Returning true marks the error as handled, so VideoView does not also call onCompletion and
	 * the dialog's OK is what closes the screen. The null player passed from onCreate is never
	 * used.
	 */
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

		try {
			int errorMessage = R.string.movie_player_error_message;
			// Server-died gets its own message; every other code, including the
			// MEDIA_ERROR_UNKNOWN sent from onCreate, gets the general one.
			if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				errorMessage = R.string.movie_player_error_message_movie_cannot_be_played;
			}

			errorDialog = new AlertDialog.Builder(this).setTitle(R.string.movie_player_error_title).setMessage(errorMessage)
					.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							finish();
						}
					}).show();
			Log.d(LOG_TAG, "Media Error: " + what + " Extra: " + extra);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in IO Thread", e);
		}
		return true;
	}
	
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The Escape key takes the same confirmation path as Back, once per press: on key down.
		if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
			try {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					confirmExit();
				}
				// Both down and up Escape events are consumed, so neither is passed on.
				return true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception", e);
				return false;
			}
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dialogs closed here never run their finish listeners.
		dismissDialog(exitConfirmationDialog);
		dismissDialog(errorDialog);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The proxy started in onCreate is stopped with the screen.
		try {
			if (playlistProxy != null) {
				playlistProxy.stop();
			}
		} catch (ErrorCodeException e) {
			Log.e(LOG_TAG, "playlist proxy error: " + e.getLocalizedMessage());
		}
	}

	private void dismissDialog(AlertDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Asks only while playing; a paused, finished or failed video closes at once.
	 */
	public void confirmExit() {
		try {
			// If the video is playing, ask for confirmation before leaving
			if (videoView != null && videoView.isPlaying()) {
				exitConfirmationDialog = new AlertDialog.Builder(this).setTitle(R.string.movie_player_exit_confirmation_title)
						.setMessage(R.string.movie_player_exit_confirmation_message).setIcon(R.drawable.ic_launcher)
						.setPositiveButton(getString(R.string.movie_player_exit_confirmation_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setNegativeButton(this.getString(R.string.button_cancel), null).show();
			} else {
				finish();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in IO Thread", e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			 // Up in the action bar leaves without the confirmation that Back asks for.
			 finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		confirmExit();
	}

}
