/*
 * Downloads a JSON boot-logo manifest from the given URL and turns it into a list of string maps,
 * one per logo, sorted by title ignoring case. Each map holds the entry's title, url, icon, author
 * and filename under the KEY_ constants. It also holds the manifest-wide logo_path, copied into
 * every entry so one map is enough to install that logo. Parse errors are logged, and the entries
 * built before the error are still sorted and returned.
 */
package com.valdaza.boot.logos.util;

import android.util.Log;

import com.valdaza.download.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootLogoManifestReader {

	private static final String TAG = "BootLogoManifestReader";

	public static final String HTC_THUNDERBOLT_MANIFEST = "https://logos.example/boot-logo-changer/manifests/htc-thunderbolt-logos.js";

	public static final String MOTORALA_DROIDX_MANIFEST = "https://logos.example/boot-logo-changer/manifests/motorola-droidx-logos.js";

	public static final String KEY_LOGO_NAME = "title";
	public static final String KEY_LOGO_URL = "url";
	public static final String KEY_LOGO_ICON = "icon";
	public static final String KEY_LOGO_AUTHOR = "author";
	public static final String KEY_LOGO_FILENAME = "filename";
	public static final String KEY_LOGO_PATH = "logo_path";

	/**
	 * Expects a top-level object with a logo_path string and a logos array. Every field is read
	 * with getString, so an entry missing any of them throws, and the loop stops at that entry.
	 */
	public static final List<HashMap<String, String>> getBootLogos(
			String manifestURL) {
		JSONObject jObj;
		JSONArray jBootLogos;
		String bootLogoName;
		String bootLogoUrl;
		String bootLogoIcon;
		String bootLogoAuthor;
		String bootLogoFilename;
		String logoPath;
		HashMap<String, String> bootLogo;

		List<HashMap<String, String>> bootLogos = new ArrayList<HashMap<String, String>>();

		String manifest = NetworkUtil.readFromUrl(manifestURL);

		try {
			jObj = new JSONObject(manifest);
			logoPath = jObj.getString(KEY_LOGO_PATH);
			jBootLogos = jObj.getJSONArray("logos");

			for (int i = 0; i < jBootLogos.length(); i++) {
				// jObj is reused for each array element, while logoPath was read once from the
				// root, so every entry gets the same path.
				jObj = jBootLogos.getJSONObject(i);
				bootLogoName = jObj.getString(KEY_LOGO_NAME);
				bootLogoUrl = jObj.getString(KEY_LOGO_URL);
				bootLogoIcon = jObj.getString(KEY_LOGO_ICON);
				bootLogoAuthor = jObj.getString(KEY_LOGO_AUTHOR);
				bootLogoFilename = jObj.getString(KEY_LOGO_FILENAME);

				bootLogo = new HashMap<String, String>();
				bootLogo.put(KEY_LOGO_NAME, bootLogoName);
				bootLogo.put(KEY_LOGO_URL, bootLogoUrl);
				bootLogo.put(KEY_LOGO_ICON, bootLogoIcon);
				bootLogo.put(KEY_LOGO_AUTHOR, bootLogoAuthor);
				bootLogo.put(KEY_LOGO_FILENAME, bootLogoFilename);
				bootLogo.put(KEY_LOGO_PATH, logoPath);

				bootLogos.add(bootLogo);
			}
		} catch (JSONException e) {
			// Entries added before the failing one are kept, so a manifest whose first entry fails
			// yields an empty list rather than null.
			Log.i(TAG, "Failed parsing " + manifestURL, e);
		}

		Comparator<HashMap<String, String>> comp = new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> object1,
					HashMap<String, String> object2) {
				// Titles are non-null here because getString succeeded for each entry.
				// Lower-casing makes "apple" sort before "Banana", although plain compareTo puts
				// 'B' before 'a'.
				return object1.get(KEY_LOGO_NAME).toLowerCase()
						.compareTo(object2.get(KEY_LOGO_NAME).toLowerCase());
			}
		};

		Collections.sort(bootLogos, comp);

		return bootLogos;
	}

}
