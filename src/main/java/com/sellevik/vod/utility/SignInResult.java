package com.sellevik.vod.utility;

/**
 * Outcome of a sign-in or device link: the dialog title and message to show, and whether the app
 * restarts afterwards.
 */
public class SignInResult {
	private final boolean success;
	private final String title;
	private final String message;
	private final boolean restart;

	public SignInResult(boolean success, String title, String message, boolean restart) {
		this.success = success;
		this.title = title;
		this.message = message;
		this.restart = restart;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public boolean shouldRestart() {
		return restart;
	}
}
