/*
 * Shows a GIF file named by the launching intent's data path, centred in a full-screen layout. An
 * optional int extra under KEY_VIEW picks the renderer. GIF_DECODER hands the path to a GifView
 * and starts playback. GIF_WEBVIEW or any other value loads the file's URI into a GifWebView.
 */
package com.valdaza.file.manager.viewer;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.valdaza.apps.R;

import java.io.File;

public class GifViewer extends Activity {

	public static final String KEY_VIEW = "view";
	public static final int GIF_DECODER = 152;
	public static final int GIF_WEBVIEW = 153;

	private int view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			setTheme(R.style.Theme_Holo_NoActionBar);
		else
			setTheme(R.style.Theme_Black_NoTitleBar);

		super.onCreate(savedInstanceState);
		String file = getIntent().getData().getPath();

		Bundle b = getIntent().getExtras();
		// Stays -1 when there are no extras. With extras but no KEY_VIEW entry, Bundle.getInt
		// yields 0. Both values fall to the default branch, so the web view is the fallback.
		int choice = -1;
		if (b != null)
			choice = b.getInt(KEY_VIEW);
		switch (choice) {
			case GIF_DECODER:
				view = GIF_DECODER;
				break;
			case GIF_WEBVIEW:
				view = GIF_WEBVIEW;
				break;
			default:
				view = GIF_WEBVIEW;
				break;
		}

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setGravity(Gravity.CENTER);
		if (view == GIF_WEBVIEW) {
			GifWebView webView = new GifWebView(this, Uri.fromFile(new File(file)).toString());
			webView.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			webView.setLayoutParams(layoutParams);
			linearLayout.addView(webView);
			setContentView(linearLayout);
		} else {
			GifView gifView = new GifView(this);
			linearLayout.addView(gifView);
			setContentView(linearLayout);
			gifView.setGif(file);
			gifView.play();
		}
	}
}
