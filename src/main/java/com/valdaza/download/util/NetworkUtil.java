/*
 * Fetches a URL's body as text in one blocking call on the calling thread.
 */
package com.valdaza.download.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class NetworkUtil {

	/**
	 * Blocking GET of the body as a String (UTF-8). Returns "" on any failure, never null.
	 */
	public static String readFromUrl(String url) {
		try (InputStream is = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoding once at the end keeps intact a multi-byte character that was split across
			// two reads.
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
