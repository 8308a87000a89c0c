/*
 * Shows a read-only properties dialog for one FileInfo. showDialog inflates the layout, fills each
 * row from the FileInfo, hides the rows that do not apply and leaves a single OK button that
 * closes it. The MD5 row is filled in later: a background thread runs md5sum through a shell and
 * posts the hash back to the main thread.
 */
package com.valdaza.file.manager.actions;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.MimeType;
import com.valdaza.roothelper.CMDProcessor;

public class FileProperties {
	  private Context mContext;
	  private FileInfo mFileInfo;
	  private Dialog mDialog;
	  
	  private ImageView titleIcon;
	  private TextView titleText;
	  private Button positiveButton, neutralButton, negativeButton;
	  
	  private TextView nameLabel;
	  private TextView pathLabel;
	  private TextView permissionLabel;
	  private TextView sizeLabel;
	  private TextView lastModifiedLabel;
	  private TextView ownerLabel;
	  private TextView groupLabel;
	  private TextView mimeLabel;
	  private TextView md5Label;
	  private TextView symlinkLabel;
	  
	  public FileProperties(Context context, FileInfo fileInfo) {
		  mContext = context;
		  mFileInfo = fileInfo;
	  }
	  
	  
	  /**
	   * Builds a new Dialog on each call and has to be called on the UI thread, since it creates
	   * and shows views.
	   */
	  public void showDialog() {
		  mDialog = new Dialog(mContext, MainUtil.getDialogTheme());
		  mDialog.setContentView(R.layout.fb_file_properties);
		  
		  titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
		  titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
		  positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
		  neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
		  negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);
		  
		  nameLabel = (TextView) mDialog.findViewById(R.id.lblName);
		  pathLabel = (TextView) mDialog.findViewById(R.id.lblLocation);
		  permissionLabel = (TextView) mDialog.findViewById(R.id.lblPermissions);
		  sizeLabel = (TextView) mDialog.findViewById(R.id.lblSize);
		  lastModifiedLabel = (TextView) mDialog.findViewById(R.id.lblTimestamp);
		  ownerLabel = (TextView) mDialog.findViewById(R.id.lblOwner);
		  groupLabel = (TextView) mDialog.findViewById(R.id.lblGroup);
		  mimeLabel = (TextView) mDialog.findViewById(R.id.lblMime);
		  md5Label = (TextView) mDialog.findViewById(R.id.lblMD5);
		  symlinkLabel = (TextView) mDialog.findViewById(R.id.lblSymlink);
		  
		  String mimeType = MimeType.getMimeType(mFileInfo.getFilename());
		  // A readable file is hashed through the plain shell; otherwise the su shell is used so
		  // that md5sum can still read it.
		  CMDProcessor.SH shell = mFileInfo.getFile().canRead() ? new CMDProcessor().sh : new CMDProcessor().su;
		  // single-quote the path so shell metacharacters in file names are not interpreted
		  String quotedPath = "'" + mFileInfo.getPath().replace("'", "'\\''") + "'";
		  // Runs on a thread of its own, so the dialog shows at once and the MD5 row is filled in
		  // when hashing finishes. It also runs for directories, whose MD5 row is hidden below.
		  new Thread() {
			  @Override
			  public void run() {
				  // runWaitFor waits until the command exits, which is why this runs off the UI
				  // thread.
				  final String md5sum = shell.runWaitFor("md5sum " + quotedPath).stdout;
				  // Views may only be changed on the main thread, so the result is posted to the
				  // main Looper.
				  new Handler(Looper.getMainLooper()).post(new Runnable() {
					  @Override
					  public void run() {
						  // md5sum prints the hash, whitespace and then the path, as in "<hash>
						  // /sdcard/a.txt", so only the first token is kept; a null stdout shows
						  // N/A.
						  md5Label.setText(md5sum == null ? "N/A" : md5sum.split("\\s+")[0]);
					  }
				  });
			  }
		  }.start();
		  
		  nameLabel.setText(mFileInfo.getFilename());
		  pathLabel.setText(mFileInfo.getPath());
		  permissionLabel.setText(mFileInfo.getPermissions());
		  sizeLabel.setText(mFileInfo.getSizeStr());
		  lastModifiedLabel.setText(mFileInfo.getDate());
		  ownerLabel.setText(mFileInfo.getUid());
		  groupLabel.setText(mFileInfo.getGid());
		  // MimeType returns null for names it cannot map, which is shown as unknown.
		  mimeLabel.setText(mimeType == null ? "unknown" : mimeType);
		  symlinkLabel.setText(mFileInfo.getSymlink());
		  
		  // A directory has neither a size nor a hash, so both captions and values are hidden
		  // together.
		  if (mFileInfo.isDirectory()) {
			  mDialog.findViewById(R.id.captionSize).setVisibility(View.GONE);
			  sizeLabel.setVisibility(View.GONE);
			  mDialog.findViewById(R.id.captionMD5).setVisibility(View.GONE);
			  md5Label.setVisibility(View.GONE);
		  }
		  
		  // The symlink caption and value are hidden together unless the entry is a symlink.
		  if (!mFileInfo.isSymlink()) {
			  mDialog.findViewById(R.id.captionSymlink).setVisibility(View.GONE);
			  symlinkLabel.setVisibility(View.GONE);
		  }
		  
		  titleIcon.setImageResource(R.drawable.tb_ownership);
		  titleText.setText(mFileInfo.getFilename());
		  
		  // Leaves a one-button dialog: the neutral and negative buttons and both dividers are
		  // hidden, and only OK remains.
		  neutralButton.setVisibility(View.GONE);
		  negativeButton.setVisibility(View.GONE);
		  
		  mDialog.findViewById(R.id.btn1_divider).setVisibility(View.GONE);
		  mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
		  
		  positiveButton.setText(mContext.getString(R.string.db_ok));
		  // OK only dismisses the dialog; the MD5 thread keeps running and may still post to the
		  // hidden label.
		  positiveButton.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  mDialog.dismiss();
			  }
		  });
		  
		  mDialog.show();
	  }
}
