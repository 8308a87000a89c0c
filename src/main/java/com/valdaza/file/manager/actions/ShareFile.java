package com.valdaza.file.manager.actions;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.ListDialog;
import com.valdaza.dialogs.ListDialog.ListType;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareFile {

	private Context mContext;
	private File[] mFiles;
	private boolean mShareMultiple;

	/**
	 * mShareMultiple is true for two or more files. With one file, the title, MIME type and extras
	 * all come from mFiles[0].
	 */
	public ShareFile(Context context, File... files) {
		mContext = context;
		mFiles = files;
		mShareMultiple = files.length > 1;
	}

	public void share() {
		createDialog().show();
	}

	public Dialog createDialog() {
		// An empty list still shows the dialog, with a message that no app handles the file.
		final List<HashMap<String, Object>> listItems = getActivities();
		String dialogMessage = null;
		if (listItems.isEmpty()) {
			dialogMessage = mContext
					.getString(R.string.dm_no_activity_for_file);
		}
		String dialogTitle;
		if (mShareMultiple) {
			dialogTitle = mContext.getString(R.string.tb_share);
		} else {
			dialogTitle = mFiles[0].getName();
		}
		ListDialog listDialog = new ListDialog(mContext,
				MainUtil.getDialogTheme())
				.setIcon(R.drawable.tb_send)
				.setTitle(dialogTitle)
				.setMessage(dialogMessage)
				.setListType(ListType.Iconic_List)
				.setListItems(listItems, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's index, matching the order getActivities
						// returned.
						HashMap<String, Object> map = listItems.get(which);
						Object obj = map.get("intent");
						String packageName = (String) map.get("packageName");
						String className = (String) map.get("className");
						boolean result = false;
						if (obj != null && obj instanceof Intent) {
							try {
								Intent shareIntent = (Intent) obj;
								// Every map holds the same Intent object, so each tap overwrites
								// the class name and extras left by an earlier tap.
								shareIntent.setClassName(packageName, className);
								if (mShareMultiple) {
									shareIntent
											.putExtra(
													Intent.EXTRA_TEXT,
													mContext.getString(
															R.string.dm_attached_mutli,
															Build.MODEL
																	.toLowerCase(),
															mContext.getString(R.string.app_name)));
									// Folders are left out, so the list holds only plain files and
									// is empty if every item is a folder.
									ArrayList<Uri> uris = new ArrayList<Uri>();
									for (File file : mFiles) {
										if (!file.isDirectory()) {
											Uri uri = Uri.fromFile(file);
											uris.add(uri);
										}
									}
									shareIntent.putParcelableArrayListExtra(
											Intent.EXTRA_STREAM, uris);
								} else {
									File file = mFiles[0];
									shareIntent.putExtra(Intent.EXTRA_SUBJECT,
											file.getName());
									shareIntent.putExtra(
											Intent.EXTRA_TEXT,
											mContext.getString(
													R.string.dm_attached,
													file.getName(),
													mContext.getString(R.string.app_name),
													Build.MODEL.toLowerCase()));
									Uri uri = Uri.fromFile(file);
									shareIntent.putExtra(Intent.EXTRA_STREAM,
											uri);
								}
								// result becomes true only if startActivity returns normally. The
								// dialog is then closed; on any caught exception a toast shows and
								// the dialog stays open.
								mContext.startActivity(shareIntent);
								result = true;
							} catch (ActivityNotFoundException e) {
								Log.e("ShareFile", "Failed to start activity", e);
							} catch (NullPointerException e) {
								Log.e("ShareFile", "Failed to start activity", e);
							} catch (ClassCastException e) {
								Log.e("ShareFile", "Failed to start activity", e);
							} catch (Exception e) {
								Log.e("ShareFile", "Failed to start activity", e);
							}
						}
						if (result) {
							dialog.dismiss();
						} else {
							Toast.makeText(
									mContext,
									mContext.getString(R.string.tst_failed_load_activity),
									Toast.LENGTH_LONG).show();
						}

					}
				})
				.setPositiveButton(mContext.getString(R.string.db_cancel),
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		return listDialog.create();
	}

	/**
	 * For one file, the MIME type comes from its name. The list order is the order the query
	 * returns.
	 */
	public List<HashMap<String, Object>> getActivities() {
		List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		String mimeType, action;
		if (mShareMultiple) {
			mimeType = "*/*";
			action = Intent.ACTION_SEND_MULTIPLE;
		} else {
			mimeType = MimeType.getMimeType(mFiles[0].getName());
			action = Intent.ACTION_SEND;
		}

		if (mimeType == null)
			mimeType = "*/*";
		else
			mimeType = mimeType.substring(0, mimeType.indexOf("/") + 1) + "*";

		Log.i("ShareFile", "mimetype: " + mimeType);
		Log.i("ShareFile", "action: " + action);

		Intent shareIntent = new Intent(action);
		shareIntent.setType(mimeType);
		PackageManager pm = mContext.getPackageManager();
		// Each matching activity becomes one map. The title and icon keys feed the iconic list,
		// and the intent, packageName and className keys are read back on a tap.
		for (ResolveInfo ri : pm.queryIntentActivities(shareIntent, 0)) {
			String title = ri.loadLabel(pm).toString();
			Drawable icon = ri.loadIcon(pm);
			String packageName = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("intent", shareIntent);
			map.put("packageName", packageName);
			map.put("className", className);
			map.put("title", title);
			map.put("icon", icon);
			listItems.add(map);
			Log.i("ShareFile", "App added: " + className + " (" + packageName + ")");
		}
		return listItems;
	}

}
