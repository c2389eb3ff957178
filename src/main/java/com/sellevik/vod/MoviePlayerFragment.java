/*
 * Plays one movie in a VideoView. LoadStreamUrlTask first fetches a playback token in the
 * background, builds the stream URL from it, and wires up the listeners and a PlaybackController;
 * onPrepared then seeks to the saved start position. Key presses drive pause, volume, mute and
 * one-second seeks, while the controller drives the view through the PlaybackControl methods.
 * Every watch event (play, pause, seek, stop) is sent through SeekReportTask, whose background
 * step replaces streamSession with the returned session. Later reports reuse that session's id and
 * are skipped while it is still null. Leaving stores a bookmark in ApiConstants.bookmarkPositions
 * and can finish the activity once the stop report is done.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sellevik.vod.utility.ClientSession;
import com.sellevik.vod.utility.MovieItem;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.PlaybackController;

public class MoviePlayerFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, View.OnClickListener, View.OnKeyListener,
        View.OnTouchListener, PlaybackController.PlaybackControl {

    /**
     * Set only in onPrepared, so it stays null until the stream is ready; isMediaReady and
     * showExitDialog rely on that null to tell that playback has not begun.
     */
    MediaPlayer mediaPlayer;

    /**
     * Holds the session returned by the most recent report. It is null until the first
     * SeekReportTask completes, and reports that need a session id are skipped until then.
     */
    ClientSession streamSession;

    MovieItem movieItem;

    /**
     * Start position in seconds, taken from the arguments and converted to milliseconds in
     * onPrepared.
     */
    int startPositionSeconds;

    VideoView videoView;

    View rootView;

    /**
     * Last known position in milliseconds. It is not updated continuously: onPrepared, the pause
     * key, the seek keys and exit confirmation write it, so other readers may see an older value.
     */
    int currentPositionMs;
    protected int durationMs;

    /**
     * An empty value means the movie's first media URL is used; otherwise a stream URL for this
     * bitrate is fetched.
     */
    String selectedBitrate = "";
    private boolean paused = false;
    private boolean muted = false;

    PlaybackController playbackController;
    private FragmentActivity activity;

    /**
     * Set by seekTo and cleared by onInfo after it sends exactly one seek report.
     */
    boolean seekPending = false;

    /**
     * Shown while LoadStreamUrlTask fetches the token. loadingDialog is shown after the token
     * arrives and stays up until onPrepared or onError dismisses it.
     */
    private ProgressDialog progressDialog;
    ProgressDialog loadingDialog;

    /**
     * The dialogs are kept in fields so that onPause can dismiss any that are still open.
     */
    AlertDialog noConnectivityDialog = null;
    AlertDialog exitDialog = null;
    AlertDialog errorDialog = null;
    AlertDialog loadErrorDialog = null;
    private AudioManager audioManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception here is only logged, including one from missing arguments, so the fragment
        // still goes on to onCreateView.
        try {
            streamSession = null;
            activity = getActivity();
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            Bundle args = getArguments();
            // Both keys must be present. Otherwise movieItem, the start position and the bitrate
            // keep their defaults.
            if (args.containsKey("movie_item") && args.containsKey("movie_start_position_seconds")) {
                movieItem = (MovieItem) args.getParcelable("movie_item");
                startPositionSeconds = args.getInt("movie_start_position_seconds");
                selectedBitrate = args.getString("user_selected_bitrate");
            }
        } catch (Exception e) {
            Log.e("MoviePlayerFragmentNative", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_movie_player_native,
                    container, false);


            Log.d("MoviePlayerFragmentNative", movieItem.getMedia(0).getUrl());
            // initializing VideoView
            videoView = (VideoView) rootView.findViewById(R.id.my_Video_View);
            // Loading starts only when a connection is available. Otherwise the no-connectivity
            // dialog appears, and its OK button finishes the activity because true is passed.
            if (checkConnectivity(true))
                new LoadStreamUrlTask().execute();

        } catch (Exception ex) {
            Log.e("MoviePlayerFragmentNative", "Exception in IO Thread", ex);
        }

        return rootView;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            // The prepared player is kept so that key handling, exit and completion can query it
            // directly instead of going through the view.
            this.mediaPlayer = mediaPlayer;
            this.mediaPlayer.setOnInfoListener(this);
            this.mediaPlayer.setScreenOnWhilePlaying(true);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);

            Log.d("MoviePlayerFragmentNative On Prepared ", movieItem.getMedia(0).getUrl());
            durationMs = this.mediaPlayer.getDuration();
            // For example, a start position of 90 s becomes 90000 ms. The seek is issued before
            // start so playback resumes there.
            currentPositionMs = startPositionSeconds * 1000;
            this.mediaPlayer.seekTo(currentPositionMs); // Go to Saved previous Location on Start Up
            this.mediaPlayer.start();
            // The play report carries an empty session id. Its result becomes the streamSession
            // that every later report reuses. When offline, the dialog appears but the activity is
            // not finished.
            if (checkConnectivity(false))
                new SeekReportTask(ApiConstants.playAction, "", startPositionSeconds,false,false).execute();

            Log.i("MoviePlayerFragmentNative", "onPrepared Position " + startPositionSeconds);
            Log.i("MoviePlayerFragmentNative", "onPrepared currentLocationMilliSeconds " + currentPositionMs);
            // When the activity is already finishing, the method returns without touching the
            // loading dialog.
            if (activity.isFinishing())
                return;

            dismissProgressDialog(loadingDialog);

        } catch (Exception ex) {
            Log.e("MoviePlayerFragmentNative", "Exception in IO Thread", ex);
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the volume and mute branches set this to true. Pause and seek keys return false, so
        // the view may still process them.
        boolean handled = false;

        // ask before exiting if escape or back is pressed
        try {
            // Back and escape are always consumed so that leaving goes through the exit
            // confirmation, asked once per press: on key-down.
            if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    showExitDialog();
                return true;
            }

            // Pause and resume react only to key-up. Pausing stores the player's position so that
            // later arrow-key seeks step from the paused point.
            if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_F8 || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                if (mediaPlayer.isPlaying()) {
                    paused = true;
                    currentPositionMs = mediaPlayer.getCurrentPosition();
                    videoView.pause();
                } else {
                    paused = false;
                    videoView.start();
                }

            } else if (keyCode == KeyEvent.KEYCODE_F12) {
                // Unmutes first so that the volume change is audible. This branch reacts to every
                // key action, not only key-up.
                if (muted) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    muted = false;
                }
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_F11) {
                if (muted) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    muted = false;
                }
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                handled = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_F10) {
                if (muted) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    muted = false;
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    muted = true;
                }
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                handled = true;

            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                currentPositionMs += 1000;
                videoView.seekTo(currentPositionMs);
                paused = false;

            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                currentPositionMs -= 1000;
                videoView.seekTo(currentPositionMs);
                paused = false;
            }
            Log.d("MoviePlayerFragmentNative KeyCode", Integer.toString(keyCode));
        } catch (Exception ex) {
            Log.e("MoviePlayerFragmentNative", "Exception", ex);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The stream mute applies system-wide, so it is lifted while the fragment is in the
        // background. The muted flag is kept so that onResume can mute again.
        if (muted)
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

        dismissDialog(noConnectivityDialog);
        dismissDialog(exitDialog);
        dismissDialog(errorDialog);
        dismissDialog(loadErrorDialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (muted)
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

    }

    public void showExitDialog() {
        try {
            // Before onPrepared there is nothing to report, so back or escape finishes the
            // activity at once with no confirmation.
            if (mediaPlayer == null) {
                dismissDialog(exitDialog);

                activity.finish();
                return;
            }

            exitDialog = new AlertDialog.Builder(activity).setTitle(R.string.movie_player_exit_confirmation_title)
                    .setMessage(R.string.movie_player_exit_confirmation_message)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(getString(R.string.movie_player_exit_confirmation_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // With a session, the bookmark is stored and a stop report is sent
                            // with finishAfterReport set, so the activity closes only after the
                            // report completes. When offline, no report is sent and only this
                            // dialog closes.
                            if (streamSession != null) {
                                currentPositionMs = mediaPlayer.getCurrentPosition();

                                Log.d("MoviePlayerFragmentNative", "CurrentLocation 1: " + currentPositionMs);

                                int moviePosition;

                                // For example, 45500 ms becomes 45 s. Any position up to 1000 ms,
                                // including exactly 1000, gives 0.
                                if (currentPositionMs > 1000)
                                    moviePosition = currentPositionMs / 1000;
                                else
                                    moviePosition = 0;

                                Log.d("MoviePlayerFragmentNative", "CurrentLocation 2: " + currentPositionMs);
                                Log.d("MoviePlayerFragmentNative", "MoviePosition: " + moviePosition);

                                final boolean isEndOfMovie = recordPlaybackPosition(moviePosition);

                                if (checkConnectivity(false))
                                    new SeekReportTask(ApiConstants.stopAction, streamSession.getSessionId(), moviePosition,isEndOfMovie, true).execute();

                                dialog.dismiss();
                            } else {
                                // No report ever set the session, so there is nothing to send: leave.
                                dialog.dismiss();
                                activity.finish();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.button_cancel), null).show();

        } catch (Exception ex) {
            Log.e("MoviePlayerFragmentNative", "Exception in IO Thread", ex);
        }
    }

    private boolean recordPlaybackPosition(int moviePosition) {
        // For example, 5880000 of 6000000 ms gives 98%, which counts as the end. If durationMs is
        // 0, a positive position gives Infinity, which counts as the end, while 0/0 gives NaN,
        // which does not.
        final float percentageWatched = ((float) currentPositionMs / durationMs) * 100;

        // Reset the bookmark to 0 once at least 98% of the movie has been watched
        boolean isEndOfMovie = false;

        Log.d("MoviePlayerFragmentNative", "CurrentLocation: " + Long.toString(currentPositionMs));
        Log.d("MoviePlayerFragmentNative", "Duration: " + Long.toString(durationMs));
        Log.d("MoviePlayerFragmentNative", "PercentageWatched: " + Float.toString(percentageWatched));
        Log.d("MoviePlayerFragmentNative", "Movie Position: " + moviePosition);

        if (percentageWatched >= 98f) {
            isEndOfMovie = true;
            // Bookmarks are kept per content id in a map shared through ApiConstants. A repeated
            // put for the same movie overwrites the earlier value.
            ApiConstants.bookmarkPositions.put(movieItem.getContentId(), 0);
        } else
            ApiConstants.bookmarkPositions.put(movieItem.getContentId(), moviePosition);

        Log.d("MoviePlayerFragmentNative", "Is End of Movie: " + isEndOfMovie);
        Log.d("MoviePlayerFragmentNative", "SelleVik.BOOK_MARKED_START_POSITION_SECONDS_IN_THIS_SESSION: "
                + ApiConstants.bookmarkPositions);

        return isEndOfMovie;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        try {
            // After a seek from the controller, report the new position once
            if (seekPending && what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
                seekPending = false;
                if (streamSession != null) {
                    int positionSeconds = mp.getCurrentPosition() / 1000;

                    new SeekReportTask(ApiConstants.seekAction, streamSession.getSessionId(), positionSeconds,false, false).execute();

                    Log.i("MoviePlayerFragmentNative", "onAfterSeek Position " + positionSeconds);
                }

            }
            Log.d("MoviePlayerFragmentNative", "Media Info: " + what + " Extra: " + extra + " | Current Position: " + mp.getCurrentPosition());
        } catch (Exception ex) {
            Log.e("MoviePlayerFragmentNative", "Exception in IO Thread", ex);
        }

        // Returning false marks the info event as not handled.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // At the natural end the bookmark is reset to 0, and a stop report at the full
            // duration is sent with finishAfterReport set. For example, 5400000 ms becomes 5400 s.
            // Without a session nothing happens and the activity stays open.
            if (streamSession != null) {
                ApiConstants.bookmarkPositions.put(movieItem.getContentId(), 0);

                int positionSeconds = mediaPlayer.getDuration() / 1000;

                if (checkConnectivity(false))
                    new SeekReportTask(ApiConstants.stopAction, streamSession.getSessionId(), positionSeconds,true, true).execute();

                Log.i("MoviePlayerFragmentNative", "onCompletion Position " + positionSeconds);
            }

        } catch (Exception ex) {
            Log.e("MoviePlayerFragmentNative", "Exception in IO Thread", ex);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Restarts playback after every seek, so a seek made while paused also resumes.
        videoView.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            int messageId = R.string.movie_player_error_message;

            // A server-died error gets a more specific message. All other errors use the generic
            // one.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                messageId = R.string.movie_player_error_message_movie_cannot_be_played;

            errorDialog = new AlertDialog.Builder(activity).setTitle(R.string.movie_player_error_title).setMessage(messageId)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (streamSession != null) {
                                // Uses the stored position, not the player's, because the player
                                // may no longer answer after an error.
                                int moviePosition = currentPositionMs / 1000;

                                final boolean isEndOfMovie = recordPlaybackPosition(moviePosition);

                                if (checkConnectivity(false)) {
                                    Log.d("MoviePlayerFragmentNative", "Movie Position: " + moviePosition);
                                    new SeekReportTask(ApiConstants.stopAction, streamSession.getSessionId(), moviePosition,isEndOfMovie, true).execute();
                                }
                            }
                            // The activity finishes immediately. Unlike exit and completion, it
                            // does not wait for the stop report.
                            activity.finish();
                        }
                    }).show();

            Log.d("MoviePlayerFragmentNative", "Media Error: " + what + " Extra: " + extra);

            if (activity.isFinishing()) return true;

            dismissProgressDialog(loadingDialog);
        } catch (Exception ex) {
            Log.e("MoviePlayerFragmentNative", "Exception in IO Thread", ex);
        }
        // Returning true tells MediaPlayer the error was handled, so OnCompletionListener is not
        // called afterwards.
        return true;
    }

    /**
     * Runs on SeekReportTask's background thread. The position and the runtime in minutes are sent
     * as strings, and the helper's returned session replaces the empty one created first.
     */
    private ClientSession buildStreamSession(final String action, final String sessionId, final int positionSeconds) {
        ClientSession session = new ClientSession();

        String username = ApiConstants.AccountSettings.getCachedUserId();
        String mediaId = movieItem.getContentId();

        String runtime = Integer.toString(movieItem.getRuntimeMinutes());

        session = SelleVikHelper.addWatchEvent(username, mediaId, action, sessionId, Integer.toString(positionSeconds), runtime, ApiConstants.streamWatchProtocolId);

        return session;
    }

    /**
     * The PlaybackControl methods from here on let PlaybackController drive the VideoView
     * directly.
     */
    @Override
    public void start() {
        videoView.start();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        videoView.seekTo(position);
        // Marks the seek so that the next MEDIA_INFO_UNKNOWN event in onInfo reports the new
        // position.
        seekPending = true;

        Log.i("MoviePlayerFragmentNative", "seekTo Position " + position);
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return videoView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return videoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return videoView.canSeekForward();
    }

    /**
     * Full-screen state is always reported as false, and toggleFullScreen does nothing.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are ignored before onPrepared. After that, every touch event, not only a tap,
        // toggles the controller. Returning false leaves the event unconsumed.
        if (!isMediaReady())
            return false;
        else if (playbackController != null)
            togglePlayback();

        return false;
    }

    @Override
    public void onClick(View v) {
        if (!isMediaReady())
            return;
        else if (playbackController != null)
            togglePlayback();
    }

    /**
     * Shows the controller when it is hidden and hides it when shown; playback itself is not
     * changed here.
     */
    private void togglePlayback() {
        if (playbackController.isShowing()) {
            playbackController.hide();
        } else {
            playbackController.show();
        }
    }

    private boolean isMediaReady() {
        return (mediaPlayer != null);
    }

    /**
     * Callbacks from the controller. onSeek sends a pause report at the target position before the
     * seek, and onInfo sends the matching seek report afterwards.
     */
    private PlaybackController.ControllerCallbacks controllerCallbacks = new PlaybackController.ControllerCallbacks() {
        @Override
        public void onHide() {

        }

        @Override
        public void onSeek(long position) {
            try {
                if (streamSession != null) {
                    // Converts milliseconds to seconds by truncation. For example, 125500 becomes
                    // 125.
                    int positionSeconds = (int) (position / 1000);

                    new SeekReportTask(ApiConstants.pauseAction, streamSession.getSessionId(), positionSeconds,false, false).execute();

                    Log.i("MoviePlayerFragmentNative", "beforeSeek Position " + positionSeconds);
                }
            } catch (Exception ex) {
                Log.e("MoviePlayerFragmentNative", "Exception in IO Thread", ex);
            }
        }
    };

    @Override
    public void onControllerVisibilityChanged(int visibility) {

    }

    @Override
    public void onDestroy() {
        // Both progress dialogs are dismissed before the fragment is torn down. Either may be null
        // or already closed.
        dismissProgressDialog(loadingDialog);
        dismissProgressDialog(progressDialog);
        super.onDestroy();
    }

    /**
     * Null-safe. Exceptions from dismissing are ignored, for example when the dialog's window is
     * already gone.
     */
    private void dismissDialog(AlertDialog dlg) {
        try {
            if (dlg != null && dlg.isShowing())
                dlg.dismiss();
        } catch (Exception ex) {

        }
    }

    private void dismissProgressDialog(ProgressDialog dlg) {
        try {
            if (dlg != null && dlg.isShowing())
                dlg.dismiss();
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the current connection state, and every caller skips its network work when it is
     * false. When offline it shows a non-cancelable dialog, and finishOnDismiss decides whether OK
     * also finishes the activity.
     */
    private boolean checkConnectivity(final boolean finishOnDismiss) {
        boolean isConnected = NetworkUtils.isConnected(activity);

        if (!isConnected) {
            noConnectivityDialog = new AlertDialog.Builder(activity).setMessage(getString(R.string.no_connectivity_message)).setCancelable(false).setTitle(R.string.app_name)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            if (finishOnDismiss)
                                activity.finish();
                        }
                    }).show();
        }

        return isConnected;
    }

    /**
     * Field initializers and the constructor run on the creating thread. The constructor shows
     * progressDialog, so the task must be created on the UI thread.
     */
    class LoadStreamUrlTask extends AsyncTask<String, Void, String> {
        String username = ApiConstants.AccountSettings.getCachedUserId();
        String mediaId = movieItem.getContentId();
        String playBackString = "true";
        String selectedBitrateUrl = "";
        public LoadStreamUrlTask() {
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.loading_item, movieItem.getTitle()), true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Non-free movies request the token with "false", free ones with "true".
            if (!movieItem.isFree())
                playBackString = "false";

            // A bitrate-specific URL is fetched only when the caller chose a bitrate.
            if(!selectedBitrate.isEmpty())
                selectedBitrateUrl = SelleVikHelper.getStreamUrl(username, mediaId, selectedBitrate);

            return SelleVikHelper.getPlaybackToken(username, mediaId, playBackString);
        }

        @Override
        protected void onPostExecute(String result) {

            // The token is appended directly to the base URL with no separator added, so the base
            // URL must already end where the token belongs.
            String streamUrl = (selectedBitrateUrl.isEmpty() ? movieItem.getMedia(0).getUrl() : selectedBitrateUrl) + result;

            Log.d("MoviePlayerFragmentNative",streamUrl);

            videoView.setVideoURI(Uri.parse(streamUrl));
            // Listeners are attached once here, and preparation begins after the URI is set.
            // onPrepared then takes over the remaining player listeners.
            videoView.setOnKeyListener(MoviePlayerFragment.this);
            videoView.setOnClickListener(MoviePlayerFragment.this);
            videoView.setOnTouchListener(MoviePlayerFragment.this);
            videoView.setOnPreparedListener(MoviePlayerFragment.this);
            videoView.setOnErrorListener(MoviePlayerFragment.this);

            // Create the Media Player Controller
            playbackController = new PlaybackController(activity, false, false);
            // The controller is anchored to the fragment's root view and shown right away, and it
            // sends seek events through controllerCallbacks.
            playbackController.setAnchorView((ViewGroup) rootView);
            playbackController.setMediaPlayer(MoviePlayerFragment.this);
            playbackController.setEnabled(true);
            playbackController.show();
            playbackController.setMediaControllerCallbacks(controllerCallbacks);

            // If the activity is already finishing, no more dialogs are opened.
            if (activity.isFinishing())
                return;

            dismissProgressDialog(progressDialog);

            // An empty or blank token shows an error whose OK button finishes the activity.
            // Otherwise loadingDialog stays up until onPrepared or onError.
            if (result.trim().isEmpty())
                loadErrorDialog = new AlertDialog.Builder(activity).setTitle(R.string.movie_player_error_title)
                        .setMessage(R.string.movie_player_error_message)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        }).show();
            else
                loadingDialog = ProgressDialog.show(activity, "", getString(R.string.loading_item, movieItem.getTitle()), true, false);
        }
    }

    /**
     * Sends one watch event. The result is written into streamSession from the background thread,
     * so reports and readers of that field may overlap.
     */
    private class SeekReportTask extends AsyncTask<Void, Void, Integer> {
        String action;
        String sessionId;
        int positionSeconds;
        boolean finishAfterReport, isCompletion;

        public SeekReportTask(String action, String sessionId, int positionSeconds, final boolean isCompletion, boolean finishAfterReport) {
            this.action = action;
            this.sessionId = sessionId;
            this.positionSeconds = positionSeconds;
            this.finishAfterReport = finishAfterReport;
            this.isCompletion = isCompletion;
        }

        @Override
        protected Integer doInBackground(Void... v) {
            streamSession = buildStreamSession(action, sessionId, positionSeconds);
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // For stop reports with finishAfterReport set, the exit dialog is closed and the
            // activity finishes once the report has completed.
            if (finishAfterReport) {
                dismissDialog(exitDialog);
                activity.finish();
            }
        }
    }
}
