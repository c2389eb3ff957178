package com.sellevik.vod.utility;

import com.intertrust.wasabi.Runtime;

/**
 * Keeps track of whether the DRM runtime has been brought up in this process.
 */
public class ExpressPlayManager {
	private static final ExpressPlayManager instance = new ExpressPlayManager();
	private boolean loaded = false;

	public static ExpressPlayManager getInstance() {
		return instance;
	}

	public synchronized boolean isLoaded() {
		return loaded;
	}

	/**
	 * The runtime ships inside the app, so there is no binary to download: null.
	 */
	public String getBinaryUrl() {
		return null;
	}

	/**
	 * Loads the bundled runtime's classes and marks the manager loaded.
	 */
	public synchronized void loadBinary() throws ClassNotFoundException {
		Class.forName(Runtime.class.getName());
		loaded = true;
	}
}
