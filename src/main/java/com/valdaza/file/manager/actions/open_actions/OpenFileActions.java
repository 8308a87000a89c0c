/*
 * Opens a file from the file browser with another app: openFile first tries an app saved for the
 * file's extension in FileActivitiesDatabase and, if none starts, shows a chooser built from the
 * activities the package manager lists for an ACTION_VIEW intent with the file's MIME type. The
 * chooser can store the picked app as the default for that extension. Its Open as button leads to
 * a second dialog where the user picks a broad type instead, which rebuilds the chooser with a
 * wildcard MIME type or hands APK and script files to their own handlers. The save-as-default flag
 * is one field shared by the chooser and its check box.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.ListDialog;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MimeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpenFileActions {

	private static final String TAG = "FileActions";
	/**
	 * Set once in the constructor and passed to every ListDialog this class builds.
	 */
	private int mDialogTheme ;

	private Context mContext;

	/**
	 * Mirrors the chooser's check box; reset to false each time openFileDialog builds a chooser
	 * and read when an app in it is clicked.
	 */
	private boolean mSaveAsDefaultApp;

	public OpenFileActions(Context ctx) {
		mContext = ctx;

		// Holo-based dialog style on API 11 and above, the other style below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mDialogTheme = R.style.Dialog_Holo_ICS_Custom;
		else mDialogTheme = R.style.Dialog_ICS_Custom;
	}

	/**
	 * Each row is a map with title, icon and mimeType keys; row order matters because the click
	 * handler picks the APK and script rows by index, not by key.
	 */
	public Dialog openAsDialog(final FileInfo file) {
		final List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item;
		String title;
		int icon;
		String mimeType;

		item = new HashMap<String, Object>();
		title = mContext.getString(R.string.text_file);
		icon = R.drawable.fb_txt;
		mimeType = "text/*";
		item.put("title", title);
		item.put("icon", icon);
		item.put("mimeType", mimeType);
		listItems.add(item);

		item = new HashMap<String, Object>();
		title = mContext.getString(R.string.image_file);
		icon = R.drawable.fb_image;
		mimeType = "image/*";
		item.put("title", title);
		item.put("icon", icon);
		item.put("mimeType", mimeType);
		listItems.add(item);

		item = new HashMap<String, Object>();
		title = mContext.getString(R.string.music_file);
		icon = R.drawable.fb_audio;
		mimeType = "audio/*";
		item.put("title", title);
		item.put("icon", icon);
		item.put("mimeType", mimeType);
		listItems.add(item);

		item = new HashMap<String, Object>();
		title = mContext.getString(R.string.video_file);
		icon = R.drawable.fb_video;
		mimeType = "video/*";
		item.put("title", title);
		item.put("icon", icon);
		item.put("mimeType", mimeType);
		listItems.add(item);

		item = new HashMap<String, Object>();
		title = mContext.getString(R.string.zip_file);
		icon = R.drawable.fb_zip;
		mimeType = "application/*";
		item.put("title", title);
		item.put("icon", icon);
		item.put("mimeType", mimeType);
		listItems.add(item);

		item = new HashMap<String, Object>();
		title = mContext.getString(R.string.apk_file);
		icon = R.drawable.sym_def_app_icon;
		mimeType = "application/*";
		item.put("title", title);
		item.put("icon", icon);
		item.put("mimeType", mimeType);
		listItems.add(item);

		item = new HashMap<String, Object>();
		title = mContext.getString(R.string.script_file);
		icon = R.drawable.fb_script;
		mimeType = "application/*";
		item.put("title", title);
		item.put("icon", icon);
		item.put("mimeType", mimeType);
		listItems.add(item);

		ListDialog listDialog = new ListDialog(mContext, mDialogTheme)
		.setIcon(file.getFileIcon())
		.setTitle(R.string.tb_open_as)
		.setListType(ListDialog.ListType.Iconic_List)
		.setListItems(listItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Index 5 is the APK row, the sixth one added above; with a current file list it
				// goes to APKhandler, otherwise the file is handed to the system package installer
				// as an APK.
				if (which == 5) {
					RootBrowser browser = RootBrowser.getRootBrowser();
					if (browser != null) {
						FileList fileList = browser.getFileList(browser.getCurrentItem());
						if (fileList != null) {
							APKhandler apkHandler = new APKhandler(fileList, file);
							apkHandler.showDialog();
							return;
						}
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file.getFile()), "application/vnd.android.package-archive");
					mContext.startActivity(intent);

				} else if (which == 6) {
					// Index 6, the script row, opens the run-or-view dialog of ScriptHandler.
					ScriptHandler scriptHandler = new ScriptHandler(mContext, file);
					scriptHandler.showDialog();

				} else {
					String mimeType = (String) listItems.get(which).get("mimeType");
					openFileDialog(file, mimeType).show();
				}
			}
		})
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return listDialog.create();
	}

	/**
	 * Derives the MIME type from the file name; a null result makes the chooser show only the
	 * no-app message.
	 */
	public Dialog openFileDialog(final FileInfo file) {
		String mimeType = MimeType.getMimeType(file.getFilename());
		return openFileDialog(file, mimeType);
	}

	/**
	 * openFromDatabase returns false when nothing was saved or the saved app could not start, so
	 * the chooser is shown in either case.
	 */
	public void openFile(FileInfo finfo) {
		if (!openFromDatabase(finfo))
			openFileDialog(finfo).show();
	}

	/**
	 * Returns true only after startActivity returned for the first row stored under the file's
	 * extension; any failure is logged and yields false, and the cursor and database are closed in
	 * every case.
	 */
	public boolean openFromDatabase(FileInfo finfo) {
		boolean startedActivity = false;
		FileActivitiesDatabase database = new FileActivitiesDatabase(mContext);
		Cursor cursor = null;
		try {
			database.open(false);
			cursor = database.fetch(finfo.getExtension());
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String packageName = cursor.getString(FileActivitiesDatabase.INDEX_PACKAGE);
				String className = cursor.getString(FileActivitiesDatabase.INDEX_CLASS);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(finfo.getFile());
				// The saved package and class pick the component, but the MIME type is worked out
				// again from the file name.
				intent.setDataAndType(uri, MimeType.getMimeType(finfo.getFilename()));
				intent.setClassName(packageName, className);
				mContext.startActivity(intent);
				startedActivity = true;
			}
		} catch (SQLException e) {
			Log.e(TAG, "Failed to fetch " + finfo.getExtension() + " from database", e);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Context for " + finfo.getExtension() + " was not found", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed launching saved Context for " + finfo.getExtension(), e);
		} finally {
			if (cursor != null)
				cursor.close();
			database.close();
		}

		return startedActivity;
	}

	/**
	 * Lists every activity that can view the file as mimeType; with a null type the list stays
	 * empty, no check box text is set, and the message says no app was found.
	 */
	public Dialog openFileDialog(final FileInfo file, String mimeType) {
		Intent intent;
		Uri uri;
		final List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> kvitem;
		PackageManager pm;
		List<ResolveInfo> activities;
		String title;
		Drawable icon;
		String dialogMessage = null;
		String checkBoxMessage = null;
		mSaveAsDefaultApp = false;
		if (mimeType != null) {
			checkBoxMessage = mContext.getString(R.string.cb_set_default_app);
			intent = new Intent(Intent.ACTION_VIEW);
			uri = Uri.fromFile(file.getFile());
			intent.setDataAndType(uri, mimeType);
			pm = mContext.getPackageManager();
			// Flags 0 returns all matching activities, not only those in the default category.
			activities = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo ri : activities) {
				title = ri.loadLabel(pm).toString();
				icon = ri.loadIcon(pm);
				kvitem = new HashMap<String, Object>();
				// Every row holds the same Intent object; the click handler sets its component to
				// the chosen row just before starting it.
				kvitem.put("intent", intent);
				kvitem.put("packageName", ri.activityInfo.packageName);
				kvitem.put("className", ri.activityInfo.name);
				kvitem.put("title", title);
				kvitem.put("icon", icon);
				listItems.add(kvitem);
			}
		} else
			dialogMessage = mContext.getString(R.string.dm_no_activity_for_file);
		ListDialog listDialog = new ListDialog(mContext, mDialogTheme)
		.setIcon(file.getFileIcon())
		.setTitle(file.getFilename())
		.setMessage(dialogMessage)
		.setListType(ListDialog.ListType.Iconic_List)
		.setListItems(listItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, Object> item = listItems.get(which);
				Object obj = item.get("intent");
				String packageName = (String) item.get("packageName");
				String className = (String) item.get("className");
				boolean startedActivity = false;
				// A failure to start is caught and logged, so the chooser stays open with a toast
				// and the user can pick another app.
				if (obj != null && obj instanceof Intent) {
					try {
						Intent intent = (Intent) obj;
						intent.setClassName(packageName, className);
						mContext.startActivity(intent);
						startedActivity = true;
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "Failed to start Context", e);
					} catch (NullPointerException e) {
						Log.e(TAG, "Failed to start Context", e);
					} catch (ClassCastException e) {
						Log.e(TAG, "Failed to start Context", e);
					} catch (Exception e) {
						Log.e(TAG, "Failed to start Context", e);
					}
				}
				// Records the chosen package and class for this extension once it has started, so
				// openFromDatabase opens files of this type directly next time.
				if (mSaveAsDefaultApp && startedActivity) {
					FileActivitiesDatabase database = new FileActivitiesDatabase(mContext);
					database.open(false);
					String extension = FileUtils.getExtension(file.getFilename());
					// A default saved before is replaced, as openFromDatabase reads the first row.
					if (!database.update(extension, packageName, className))
						database.insert( extension, packageName, className );
					database.close();
				}
				if (startedActivity)
					dialog.dismiss();
				else
					Toast.makeText(
							mContext,
							mContext.getString(R.string.tst_failed_load_activity),
							Toast.LENGTH_LONG)
							.show();
			}
		}).setCheckBox(checkBoxMessage, false, new CompoundButton.OnCheckedChangeListener() {
			// The box starts unchecked, since false is passed above, and each change is copied
			// into mSaveAsDefaultApp for the click handler.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSaveAsDefaultApp = isChecked;
			}
		})
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.tb_open_as, new DialogInterface.OnClickListener() {
			// Dismisses the chooser and offers the broad-type list from openAsDialog.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openAsDialog(file).show();
			}
		});
		return listDialog.create();
	}
}
