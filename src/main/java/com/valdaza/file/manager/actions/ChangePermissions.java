/*
 * Shows a dialog with nine read/write/execute check boxes plus setuid, setgid and sticky boxes,
 * seeded from the file's current permission string, and redraws that string and its mode as boxes
 * change. Pressing OK calls setPermissions, which remounts, runs chmod and re-reads the
 * permissions on a new thread, then posts MSG_SET_PERMS to mHandler. The handler calls the
 * listener and shows a toast or an error dialog. showDialog must run before getPermString,
 * setPermissions or onCheckedChanged, because they read the check box fields it assigns.
 */
package com.valdaza.file.manager.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Permissions;
import com.valdaza.roothelper.Remounter;

import java.io.File;

/**
 * This class asynchronously changes the permissions of a file. When the
 * process is completed, a toast is shown on success and an error dialog on
 * failure. There is also a callback for handling the permission change.
 */
public class ChangePermissions implements CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "ChangePermissions";
	private static final int MSG_SET_PERMS = 0;
	private static final String KEY_SUCCESS = "success";
	/**
	 * Starts as the file's string from FileInfo; the worker thread replaces it with the requested
	 * string before chmod, so the listener receives that string whether or not the change took
	 * effect.
	 */
	private String mPermissions;
	private File mFile;
	private FileInfo mFileInfo;
	private Context mContext;
	private Dialog mDialog;
	private ImageView titleIcon;
	private TextView titleText;
	private CheckBox chkUserRead, chkUserWrite, chkUserExecute, chkGroupRead, chkGroupWrite,
			chkGroupExecute, chkOthersRead, chkOthersWrite, chkOthersExecute, chkSetUid, chkSetGid,
			chkSticky;
	private Button positiveButton, neutralButton, negativeButton;
	private TextView permText, modeText;
	/**
	 * Built without a Looper argument, so it binds to the constructing thread's looper; the object
	 * must be created on a thread that has one, such as the UI thread, and every result callback
	 * runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_PERMS:
				boolean success = msg.getData().getBoolean(KEY_SUCCESS);
				if (mOnPermissionChangeListener != null) {
					mOnPermissionChangeListener.OnPermissionChange(mFileInfo, success, mPermissions);
				}
				if (success) {
					Toast.makeText(mContext, mContext.getString(R.string.tst_success_perms), Toast.LENGTH_LONG)
							.show();
				} else {
					new SimpleDialog(mContext, MainUtil.getDialogTheme())
							.setTitle(R.string.dt_error)
							.setIcon(R.drawable.tb_permissions)
							.setMessage(R.string.dm_set_permission_error)
							.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			}
		}
	};
	private OnPermissionChangeListener mOnPermissionChangeListener;

	/**
	 * The callback interface for permission changed
	 */
	public interface OnPermissionChangeListener {
		public void OnPermissionChange(FileInfo fileInfo, boolean success, String permissions);
	}

	/**
	 * Attach a change listener to fire off an update action when the
	 * permissions' changes are complete.
	 * 
	 * @param mOnPermissionChangeListener
	 *            listener to fire off an update
	 */
	public void setOnPermissionChangeListener(OnPermissionChangeListener mOnPermissionChangeListener) {
		this.mOnPermissionChangeListener = mOnPermissionChangeListener;
	}

	/**
	 * Change the permisions of a file
	 * 
	 * @param context
	 *            the context
	 * @param fileInfo
	 *            file needing permisions changed
	 */
	public ChangePermissions(Context context, FileInfo fileInfo) {
		mContext = context;
		mFileInfo = fileInfo;
		mPermissions = fileInfo.getPermissions();
		mFile = fileInfo.getFile();
	}

	/**
	 * Writes characters in ls order, folding each special bit into an execute slot: lowercase when
	 * execute is also checked, uppercase when not. Example: user rwx, group r-x, others r-x with
	 * setuid gives "rwsr-xr-x"; setuid without user execute gives "rwSr-xr-x".
	 */
	private String getPermString() {
		boolean uid = chkSetUid.isChecked();
		boolean gid = chkSetGid.isChecked();
		boolean sticky = chkSticky.isChecked();
		String permissions = "";
		permissions += chkUserRead.isChecked() ? "r" : "-";
		permissions += chkUserWrite.isChecked() ? "w" : "-";
		permissions += chkUserExecute.isChecked() ? (uid ? "s" : "x") : (uid ? "S" : "-");
		permissions += chkGroupRead.isChecked() ? "r" : "-";
		permissions += chkGroupWrite.isChecked() ? "w" : "-";
		permissions += chkGroupExecute.isChecked() ? (gid ? "s" : "x") : (gid ? "S" : "-");
		permissions += chkOthersRead.isChecked() ? "r" : "-";
		permissions += chkOthersWrite.isChecked() ? "w" : "-";
		permissions += chkOthersExecute.isChecked() ? (sticky ? "t" : "x") : (sticky ? "T" : "-");
		return permissions;
	}

	/**
	 * After permissions have been determined, change the permissions
	 */
	public void setPermissions() {
		final String permissions = getPermString();
		final String mode = Permissions.getMode(permissions);
		// An unchanged string starts no thread, so neither the listener, the toast nor the error
		// dialog fires.
		if (permissions.equals(mPermissions)) {
			Log.i(TAG, "permissions never changed. Skipped setting permissions.");
		} else {
			new Thread() {
				public void run() {
					Looper.prepare();
					mPermissions = permissions;
					String path = mFile.getAbsolutePath();
					// Remounts the path read-write first so that files on read-only mounts can
					// also be changed.
					Remounter.remount(path, "rw");
					Commands.chmod(path, mode);
					// Success is judged by reading the permissions back and comparing them with
					// the requested string, not by chmod's own result; a null reading counts as
					// failure.
					String perms = Permissions.getPermissions(path);
					boolean success = false;
					if (perms != null)
						success = perms.equals(permissions);
					// Sent to mHandler so the listener and the UI feedback run on the handler's
					// thread, not this worker.
					Message result = mHandler.obtainMessage(MSG_SET_PERMS);
					Bundle data = new Bundle();
					data.putBoolean(KEY_SUCCESS, success);
					result.setData(data);
					result.setTarget(mHandler);
					result.sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Show a permissions dialog for the file.
	 */
	public void showDialog() {
		mDialog = new Dialog(mContext, MainUtil.getDialogTheme());
		mDialog.setContentView(R.layout.fb_permissions);
		// Init views
		titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
		titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
		chkUserRead = (CheckBox) mDialog.findViewById(R.id.chkUserRead);
		chkUserWrite = (CheckBox) mDialog.findViewById(R.id.chkUserWrite);
		chkUserExecute = (CheckBox) mDialog.findViewById(R.id.chkUserExecute);
		chkGroupRead = (CheckBox) mDialog.findViewById(R.id.chkGroupRead);
		chkGroupWrite = (CheckBox) mDialog.findViewById(R.id.chkGroupWrite);
		chkGroupExecute = (CheckBox) mDialog.findViewById(R.id.chkGroupExecute);
		chkOthersRead = (CheckBox) mDialog.findViewById(R.id.chkOthersRead);
		chkOthersWrite = (CheckBox) mDialog.findViewById(R.id.chkOthersWrite);
		chkOthersExecute = (CheckBox) mDialog.findViewById(R.id.chkOthersExecute);
		chkSetUid = (CheckBox) mDialog.findViewById(R.id.chkSetuid);
		chkSetGid = (CheckBox) mDialog.findViewById(R.id.chkSetgid);
		chkSticky = (CheckBox) mDialog.findViewById(R.id.chkSticky);
		positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
		neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
		negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);
		permText = (TextView) mDialog.findViewById(R.id.perm_string);
		modeText = (TextView) mDialog.findViewById(R.id.perm_mode);
		// Check boxes in the same order as the characters of the permission string
		CheckBox[] permCheckBoxes = { chkUserRead, chkUserWrite, chkUserExecute, chkGroupRead,
				chkGroupWrite, chkGroupExecute, chkOthersRead, chkOthersWrite, chkOthersExecute };
		// Only a nine-character string seeds the boxes and wires their listeners; with any other
		// length every box stays unchecked and toggling them never refreshes the labels.
		int length = mPermissions.length();
		if (length == permCheckBoxes.length) {
			chkSetUid.setOnCheckedChangeListener(this);
			chkSetGid.setOnCheckedChangeListener(this);
			chkSticky.setOnCheckedChangeListener(this);
			for (int i = 0; i < length; i++) {
				// c is lowercased to detect a special bit in either case, while d keeps the case
				// to decide execute. Example "rwSr--r--": index 2 gives c='s', so setuid is
				// checked, and d='S', so user execute stays unchecked.
				char c = mPermissions.toLowerCase().charAt(i);
				char d = mPermissions.charAt(i);
				if (i == 2 && c == 's')
					chkSetUid.setChecked(true);
				if (i == 5 && c == 's')
					chkSetGid.setChecked(true);
				if (i == 8 && c == 't')
					chkSticky.setChecked(true);
				// A dash, 'S' or 'T' leaves the box unchecked; any other character, including 's'
				// and 't', checks it.
				boolean isChecked = c != '-' && d != 'S' && d != 'T';
				permCheckBoxes[i].setChecked(isChecked);
				permCheckBoxes[i].setOnCheckedChangeListener(this);
			}
		}
		titleIcon.setImageResource(R.drawable.tb_permissions);
		titleText.setText(mFile.getName());
		permText.setText(mPermissions);
		modeText.setText(Permissions.getMode(mPermissions));
		neutralButton.setVisibility(View.GONE);
		mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
		positiveButton.setText(mContext.getString(R.string.db_ok));
		// The dialog is dismissed before setPermissions, which still reads the check boxes' last
		// states.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
				setPermissions();
			}
		});
		negativeButton.setText(mContext.getString(R.string.db_cancel));
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	/**
	 * Permission checkboxes for the dialog are changed
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every toggle rebuilds the whole string and mode, so both labels always match the full
		// set of boxes.
		String permissions = getPermString();
		permText.setText(permissions);
		modeText.setText(Permissions.getMode(permissions));
	}
}
