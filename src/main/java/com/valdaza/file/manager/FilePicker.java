/*
 * Lets another app pick a file: the activity shows only a file-pick dialog and returns the chosen
 * file as a file URI in the result intent. Leaving the dialog finishes the activity without
 * setting a result.
 */
package com.valdaza.file.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;

import java.io.File;

public class FilePicker extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Holo themes exist only from Honeycomb on, so older devices fall back to the plain
		// wallpaper theme.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Wallpaper_NoTitleBar);
		} else {
			setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
		}
		super.onCreate(savedInstanceState);
		showDialog(0);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			FileDialogs dialogs = new FileDialogs(this);
			dialogs.setOnFileClickListener(new OnFileClickListener() {
				@Override
				public void onFileClicked(View view, FileInfo file) {
					// Reuses the launching intent, so its extras return to the caller along with
					// the chosen file's URI.
					Intent intent = getIntent();
					intent.setData(Uri.fromFile(new File(file.getPath())));
					setResult(RESULT_OK, intent);
					// Removing the managed dialog keeps the activity from restoring it after it
					// finishes.
					removeDialog(0);
					finish();
				}
			});
			dialogs.setOnFileListExitListener(new OnFileListExitListener() {
				@Override public void onFileListExit() {
					// No setResult call is made here, so the caller gets Activity's default
					// RESULT_CANCELED.
					removeDialog(0);
					finish();
				}
			});
			dialog = dialogs.getDialog(FileDialogs.D_PICK_FILE);
			break;
		}
		return dialog;
	}
	

}
