/*
 * Runs a script file in a shell after asking the user, or opens it for viewing instead. showDialog
 * asks whether to use a root shell, then shows a progress dialog and runs the command on a new
 * thread. That thread stores the result in mCommandResult and posts message 0 to mHandler, which
 * shows exit value, stdout and stderr in a dialog, or posts a notification if the user minimized
 * the progress dialog.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CompoundButton;

import com.valdaza.apps.R;
import com.valdaza.dialogs.ProgressBarDialog;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.CMDProcessor;

import java.util.Random;

public class ScriptHandler {

	private FileInfo mFile;
	private int mThemeId;

	private Context mContext;
	private ProgressBarDialog mPbarDialog;
	private CMDProcessor.CommandResult mCommandResult;

	/**
	 * Set by the progress dialog's Minimize button; makes the handler post a notification instead
	 * of the result dialog.
	 */
	private boolean mIsMinimized;
	private boolean mExecuteAsRoot;

	/**
	 * A Handler built without a Looper argument is bound to the Looper of the thread that
	 * constructs the ScriptHandler, so the result is handled there and not on the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// When minimized, the result dialog is skipped and a notification is posted with a
				// random id from 0 to 999, so completions of several scripts usually get separate
				// notifications.
				if (!mIsMinimized) {
					mPbarDialog.dismiss();
					String text = mContext.getString(R.string.dm_script_output);
					String exit = "exit value: " + mCommandResult.exit_value;
					String stdout = "stdout: \n" + mCommandResult.stdout;
					String stderr = "stderr: \n" + mCommandResult.stderr;
					new SimpleDialog(mContext, mThemeId).setTitle(R.string.dt_script_output)
					.setMessage(text + "\n\n" + exit + "\n\n" + stdout + "\n\n" + stderr)
					.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else
					MainUtil.showNotification(
							mContext,
							R.drawable.fb_notification_icon,
							mContext.getString(R.string.fb_n_execute_script_complete),
							mContext.getString(R.string.fb_n_execute_script_complete),
							mContext.getString(R.string.tst_execute_script_complete, mFile.getFilename()),
							new Random().nextInt(1000));
			}
		}
	};

	public ScriptHandler(Context context, FileInfo file) {
		this(context, file, MainUtil.getDialogTheme());
	}

	public ScriptHandler(Context context, FileInfo file, int dialogThemeId) {
		mContext = context;
		mFile = file;
		mThemeId = dialogThemeId;
		// Root is the default, so the check box in showDialog starts checked.
		mExecuteAsRoot = true;
	}

	public void showDialog() {
		new SimpleDialog(mContext, mThemeId)
		.setTitle(R.string.dt_script_handler)
		.setIcon(R.drawable.fb_script)
		.setMessage(R.string.dm_script_handler)
		.setCheckBox(R.string.cb_execute_script, mExecuteAsRoot, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mExecuteAsRoot = isChecked;
			}
		})
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setNeutralButton(R.string.db_execute, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mPbarDialog = new ProgressBarDialog(mContext, mThemeId)
				.setTitle(R.string.please_wait)
				.showProgressBar(true)
				.setMessage(R.string.dm_executing_script)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setPositiveButton(R.string.db_minimize, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mIsMinimized = true;
					}
				});
				mPbarDialog.show();
				new Thread() {
					public void run() {
						Looper.prepare();
						CMDProcessor cmd = new CMDProcessor();

						// su is used when the box was left checked, sh otherwise; the flag is read
						// when the thread runs.
						CMDProcessor.SH sh = mExecuteAsRoot ? cmd.su : cmd.sh;

						String command = "";

						// Files ending in .sh are passed to sh, others are run as the path itself;
						// for example, /sdcard/it's.sh becomes sh '/sdcard/it'\''s.sh'.
						if (mFile.getFilename().endsWith(".sh"))
							command += "sh ";
						// quote the path so spaces and shell characters in it stay part of the file name
						command += "'" + mFile.getPath().replace("'", "'\\''") + "'";

						// runWaitFor blocks this thread until the command ends; mCommandResult is
						// written before the message is sent, so the handler reads the finished
						// result.
						mCommandResult = sh.runWaitFor(command);
						mHandler.sendEmptyMessage(0);
					}
				}.start();
			}
		})
		.setNegativeButton(R.string.db_view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// openFile may launch the app saved as default for the extension instead of
				// showing the chooser.
				new OpenFileActions(mContext).openFile(mFile);
			}
		}).show();
	}
}
