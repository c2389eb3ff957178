package com.sellevik.vod;

/**
 * Container formats of downloaded movies, with the source content type the playlist proxy is given.
 */
public enum ContentType {
	PDCF("video/mp4");

	private final String sourceContentType;

	ContentType(String sourceContentType) {
		this.sourceContentType = sourceContentType;
	}

	public String getSourceContentType() {
		return sourceContentType;
	}
}
