/*
 * Builds a bar of play/pause, seek and optional full-screen buttons that show() adds to the bottom
 * of an anchor view and hide() removes. While shown, a runnable reposts itself every second to
 * move the seek bar, and with autoHide a second runnable hides the bar three seconds after the
 * latest show. The seek bar runs from 0 to 1000 and a seek is made only when a drag ends.
 * setMediaPlayer must come before show(), which calls the player; without an anchor, show() adds
 * nothing and showing stays false.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.sellevik.vod.R;

/**
 * On-screen controller of the legacy player: a play/pause button and a seek bar laid over the
 * bottom of the anchor view. A user seek reports the position it leaves through
 * ControllerCallbacks.onSeek before the player seeks.
 */
public class PlaybackController extends FrameLayout {

	public interface PlaybackControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int position);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen();
		void onControllerVisibilityChanged(int visibility);
	}

	public interface ControllerCallbacks {
		void onHide();
		void onSeek(long position);
	}

	private static final int progressIntervalMs = 1000;
	private static final int autoHideDelayMs = 3000;

	private final Button pauseButton;
	private final Button fullScreenButton;
	private final SeekBar seekBar;
	private final boolean autoHide;
	private PlaybackControl player;
	private ControllerCallbacks callbacks;
	private ViewGroup anchor;
	/**
	 * True only between a show() that added the view and the next hide(); it also stops
	 * progressUpdater from reposting itself.
	 */
	private boolean showing = false;

	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			updateProgress();
			if (showing) {
				postDelayed(this, progressIntervalMs);
			}
		}
	};

	private final Runnable hider = new Runnable() {
		public void run() {
			hide();
		}
	};

	/**
	 * showFullScreenButton adds a button that calls the player's toggleFullScreen; autoHide hides
	 * the controller a few seconds after each show.
	 */
	public PlaybackController(Context context, boolean showFullScreenButton, boolean autoHide) {
		super(context);
		this.autoHide = autoHide;
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		pauseButton = new Button(context);
		pauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The label is read back from isPlaying after the call rather than flipped, so it
				// shows what the player actually did.
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				updatePauseButton();
			}
		});
		bar.addView(pauseButton);
		seekBar = new SeekBar(context);
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			// Only the end of a drag seeks, so moving the thumb sends no seek for each step.
			public void onStopTrackingTouch(SeekBar bar) {
				seekToFraction(bar.getProgress());
			}
		});
		bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		fullScreenButton = new Button(context);
		fullScreenButton.setText(R.string.button_full_screen);
		fullScreenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				player.toggleFullScreen();
			}
		});
		fullScreenButton.setVisibility(showFullScreenButton ? VISIBLE : GONE);
		bar.addView(fullScreenButton);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAnchorView(ViewGroup view) {
		anchor = view;
	}

	public void setMediaPlayer(PlaybackControl control) {
		player = control;
	}

	public void setMediaControllerCallbacks(ControllerCallbacks controllerCallbacks) {
		callbacks = controllerCallbacks;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		pauseButton.setEnabled(enabled);
		seekBar.setEnabled(enabled);
		fullScreenButton.setEnabled(enabled);
	}

	public boolean isShowing() {
		return showing;
	}

	public void show() {
		if (!showing && anchor != null) {
			anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			showing = true;
			player.onControllerVisibilityChanged(VISIBLE);
		}
		updatePauseButton();
		post(progressUpdater);
		// The pending hide is removed before a new one is posted, so only the latest show's timer
		// can hide the bar.
		removeCallbacks(hider);
		if (autoHide) {
			postDelayed(hider, autoHideDelayMs);
		}
	}

	public void hide() {
		// Does nothing when not shown, so onHide and the visibility callback fire once per shown
		// period.
		if (showing) {
			anchor.removeView(this);
			showing = false;
			removeCallbacks(progressUpdater);
			player.onControllerVisibilityChanged(GONE);
			if (callbacks != null) {
				callbacks.onHide();
			}
		}
	}

	/**
	 * progress is in thousandths of the duration.
	 */
	void seekToFraction(int progress) {
		// Example: 120,000 ms at progress 250 gives 30,000 ms. The long product keeps a 3,000,000
		// ms duration at progress 1000 from passing the int limit with 3,000,000,000 before the
		// division.
		int target = (int) ((long) player.getDuration() * progress / 1000);
		// A seek the player forbids in that direction is dropped and the bar snaps back to the
		// real position; a target equal to the position passes both checks.
		if ((target < player.getCurrentPosition() && !player.canSeekBackward())
				|| (target > player.getCurrentPosition() && !player.canSeekForward())) {
			updateProgress();
			return;
		}
		// onSeek gets the position being left, read before seekTo moves it.
		if (callbacks != null) {
			callbacks.onSeek(player.getCurrentPosition());
		}
		player.seekTo(target);
	}

	private void updateProgress() {
		int duration = player.getDuration();
		// A duration of 0 or less leaves the bar as it is and avoids dividing by zero; position
		// 30,000 of 120,000 ms sets 250.
		if (duration > 0) {
			seekBar.setProgress((int) ((long) player.getCurrentPosition() * 1000 / duration));
		}
		// The buffer percentage is scaled to the 0 to 1000 range: 40 becomes 400.
		seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
	}

	private void updatePauseButton() {
		pauseButton.setText(player.isPlaying() ? R.string.button_pause : R.string.button_play);
	}
}
