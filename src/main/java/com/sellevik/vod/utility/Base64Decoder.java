package com.sellevik.vod.utility;

import android.util.Base64;

/**
 * Decodes the Base64 payloads the server sends (licence tokens).
 */
public class Base64Decoder {
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
