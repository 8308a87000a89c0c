/*
 * Opens the Activity class named by the activity system property under Robolectric and lets its
 * background work settle. It then draws the window, and any dialog still showing, to PNG files
 * under target and prints every visible non-empty text.
 */
package com.valdaza.apps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts one program in the host, as the README's start commands do (not a test: mvn test skips it):
 * mvn -q test -Dtest=Launch -Dactivity=<Activity class>. Saves target/<name>.png (and
 * target/<name>-dialog.png when a dialog shows) and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// Class.forName or asSubclass throws when the property names no class, or a class that is
		// not an Activity, and that ends the run.
		Class<? extends Activity> cls = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, new Intent()).setup().visible().get();
		// Lets background work (listings, thumbnails) post its results before the picture is taken.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper();
		String name = cls.getSimpleName();
		show(name, activity.getWindow().getDecorView());
		// The latest dialog may already be dismissed, which is why isShowing is checked too.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) show(name + "-dialog", dialog.getWindow().getDecorView());
	}

	private static void show(String name, View root) throws Exception {
		// A view that was never laid out reports zero size, so a 480 by 800 picture is drawn
		// instead.
		int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// there.
		try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " (target/" + name + ".png)");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with all its children. Buttons and edit
		// fields are TextViews too, so their text prints as well.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
