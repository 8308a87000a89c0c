/*
 * A WebView that loads the given URL string as soon as it is constructed.
 */
package com.valdaza.file.manager.viewer;

import android.content.Context;
import android.webkit.WebView;

public class GifWebView extends WebView {

	public GifWebView(Context context, String filePath) {
		super(context);
		loadUrl(filePath);
	}
}
