/*
 * Shows a folder picker and turns the chosen folder into a home-screen shortcut that opens
 * RootBrowser at that path, then closes. onCreate opens managed dialog 1. onCreateDialog builds it
 * from FileDialogs, with one listener for picking a folder and one for cancelling, and both
 * listeners finish the activity.
 */
package com.valdaza.file.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;

public class FolderShortcut extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Wallpaper_NoTitleBar);
		} else {
			setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
		}
		super.onCreate(savedInstanceState);
		// The id must match the check in onCreateDialog, which returns null for any other id.
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		if (id == 1) {

			final FileDialogs fd = new FileDialogs(this);
			fd.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {

				@Override
				public void OnFolderSelected(File file) {
					Intent shortcutIntent = new Intent();
					shortcutIntent.setClass(FolderShortcut.this,
							RootBrowser.class);
					// The shortcut opens RootBrowser in its own task and clears activities above
					// any existing instance of it.
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					shortcutIntent.putExtra("browse_to_path",
							file.getAbsolutePath());
					shortcutIntent.setAction("com.valdaza.root.browser.action.BROWSE_TO");
					
					Drawable icon = ThumbnailUtil.getThumbnail(getApplicationContext(), file);
					// The cast needs the thumbnail for a folder to be a BitmapDrawable, since the
					// shortcut icon extra takes a Bitmap.
					Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
					Intent addIntent = new Intent();
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
							shortcutIntent);
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
							file.getName());
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
					addIntent
							.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

					FolderShortcut.this.sendBroadcast(addIntent);

					// removeDialog drops the managed dialog so it isn't kept or restored after the
					// activity finishes.
					FolderShortcut.this.removeDialog(id);
					FolderShortcut.this.finish();
				}
			});

			// Cancel or exit closes the activity too.
			fd.setOnDialogCancelListener(new FileDialogs.OnDialogCancelListener() {
				@Override
				public void OnDialogCancel(DialogInterface dialog, int id) {
					finish();
				}
			});

			dialog = fd.getDialog(FileDialogs.D_PICK_FOLDER);
		}
		return dialog;
	}
}
