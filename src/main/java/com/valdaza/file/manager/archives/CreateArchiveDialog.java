/*
 * Builds a dialog that asks for an archive name, a format and a compression level, then creates an
 * Archive of the given files inside the target folder. create() inflates the layout, fills both
 * spinners and wires the listeners. The format spinner's listener swaps the compression list
 * whenever the format changes. The OK handler derives the file suffix and the compression setting
 * from the two spinner positions, avoids reusing an existing file name, forwards any listeners and
 * starts the Archive. Listeners must be set before OK is pressed, because they are copied only at
 * that moment.
 */
package com.valdaza.file.manager.archives;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;

public class CreateArchiveDialog {
	private Context mContext;
	/**
	 * Folder that receives the archive; its last path component also serves as the default archive
	 * name when more than one file is given.
	 */
	private String mArchivePath;
	private int mThemeId;
	/**
	 * Assigned only by create(); the click handler dismisses it, so clicks depend on create()
	 * having run first.
	 */
	private Dialog mDialog;

	private File[] mFiles;
	private EditText archiveName;
	private Spinner formatSpin;
	private Spinner comprSpin;
	private Button positiveButton;
	private Button neutralButton;
	private Button negativeButton;
	private ImageView titleIcon;
	private TextView titleText;

	private ArrayAdapter<String> arrTypeAdapter;
	private ArrayAdapter<String> arrComprAdapter;

	/**
	 * Both listeners are optional and are forwarded to the Archive only if they are non-null when
	 * OK is pressed.
	 */
	private Archive.OnArchiveCreatedListener mOnArchiveCreatedListener;
	private Archive.OnProgressUpdateListener mOnProgressUpdateListener;

	/**
	 * New instance of an Archive Creator Dialog
	 * 
	 * @param context
	 * @param archivePath
	 *            , Folder in which the archive is created
	 * @param files
	 *            , Files to add to archive
	 */
	public CreateArchiveDialog(Context context, String archivePath,
			File[] files) {
		this(context, MainUtil.getDialogTheme(), archivePath, files);
	}

	/**
	 * New instance of an Archive Creator Dialog
	 * 
	 * @param context
	 * @param themeId
	 * @param archivePath
	 *            , Folder in which the archive is created
	 * @param files
	 *            , Files to add to archive
	 */
	public CreateArchiveDialog(Context context, int themeId, String archivePath,
			File[] files) {
		mContext = context;
		mThemeId = themeId;
		mArchivePath = archivePath;
		mFiles = files;
	}

	public void setOnArchiveCreatedListener(Archive.OnArchiveCreatedListener l) {
		mOnArchiveCreatedListener = l;
	}

	public void setOnProgressUpdateListener(Archive.OnProgressUpdateListener l) {
		mOnProgressUpdateListener = l;
	}

	/**
	 * Each call builds a fresh Dialog and rebinds every view field, so the handlers always refer
	 * to the most recently created dialog.
	 */
	public void show() {
		create().show();
	}

	public Dialog create() {
		mDialog = new Dialog(mContext, mThemeId);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.fb_dialog_archive);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);

		titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
		titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
		archiveName = (EditText) mDialog.findViewById(R.id.archive_name);
		formatSpin = (Spinner) mDialog.findViewById(R.id.archive_type_spinner);
		comprSpin = (Spinner) mDialog.findViewById(R.id.archive_compr_spinner);
		positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
		neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
		negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);

		arrTypeAdapter = new ArrayAdapter<String>(
				mContext,
				android.R.layout.simple_spinner_item, 
				mContext.getResources().getStringArray(R.array.archive_type));
		arrComprAdapter = new ArrayAdapter<String>(
				mContext,
				android.R.layout.simple_spinner_item, 
				mContext.getResources().getStringArray(R.array.compression_level));

		String name;
		// With one file, the default is the name FileUtils.getNameWithNoExtension derives from it;
		// otherwise, including an empty array, the folder name is used, e.g. "/sdcard/Docs" gives
		// "Docs".
		if (mFiles.length == 1) {
			name = FileUtils.getNameWithNoExtension(mFiles[0].getName());
		} else {
			name = new File(mArchivePath).getName();
		}

		titleIcon.setImageResource(R.drawable.tb_compress);
		titleText.setText(mContext.getString(R.string.archive_create));
		archiveName.setText(name);

		arrTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		arrComprAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		formatSpin.setAdapter(arrTypeAdapter);
		comprSpin.setAdapter(arrComprAdapter);

		// Starts on the first format with compression index 1; once the format listener fires for
		// position 0 or 1, it replaces the compression list and sets its own selection.
		formatSpin.setSelection(0);
		comprSpin.setSelection(1);

		formatSpin.setOnItemSelectedListener(mOnArchiveTypeSelected);

		// The labels are swapped relative to the button ids: the positive button reads Cancel and
		// only dismisses, while the negative button reads OK and starts archiving.
		positiveButton.setText(mContext.getString(R.string.db_cancel));
		neutralButton.setVisibility(View.GONE);
		negativeButton.setText(mContext.getString(R.string.db_ok));

		// The neutral button and both dividers are hidden, so only the two remaining buttons show.
		mDialog.findViewById(R.id.btn1_divider).setVisibility(View.GONE);
		mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);

		positiveButton.setOnClickListener(mOnBtnClickListener);
		negativeButton.setOnClickListener(mOnBtnClickListener);

		return mDialog;
	}

	private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == positiveButton) {
				mDialog.dismiss();
			} else if (v == negativeButton) {
				String filename = archiveName.getText().toString();
				// An empty name keeps the dialog open behind a toast; a name of only spaces is not
				// rejected.
				if (filename.equals("")) {
					Toast.makeText(mContext,
							mContext.getString(R.string.dm_please_enter_name),
							Toast.LENGTH_LONG).show();
				} else {
					mDialog.dismiss();
					File f;
					Archive.ArchiveType type;
					// Position 0, or any unexpected position, means Zip with a ".zip" suffix;
					// position 1 means Tar, with the suffix chosen by compression position. For
					// example, "backup" with compression 1 becomes "backup.tar.gz", while
					// "backup.tar.gz" is left unchanged. A compression position outside 0–3 adds
					// no suffix.
					switch (formatSpin.getSelectedItemPosition()) {
					case 0:
						type = Archive.ArchiveType.Zip;
						if (!filename.endsWith(".zip"))
							filename += ".zip";
						break;
					case 1:
						type = Archive.ArchiveType.Tar;
						switch (comprSpin.getSelectedItemPosition()) {
						case 0:
							if (!filename.endsWith(".tar"))
								filename += ".tar";
							break;
						case 1:
							if (!filename.endsWith(".tar.gz"))
								filename += ".tar.gz";
							break;
						case 2:
							if (!filename.endsWith(".tar.bz2"))
								filename += ".tar.bz2";
							break;
						case 3:
							if (!filename.endsWith(".tar.lz"))
								filename += ".tar.lz";
							break;
						}
						break;
					default:
						type = Archive.ArchiveType.Zip;
						if (!filename.endsWith(".zip"))
							filename += ".zip";
						break;
					}

					// If the name is already taken, FileUtils.getCopyName with "Copy" supplies the
					// file to use instead.
					f = new File(mArchivePath, filename);
					if (f.exists())
						f = FileUtils.getCopyName(f.getAbsolutePath(), "Copy");

					Archive archive = new Archive(mContext, f, mFiles, type);
					if (mOnArchiveCreatedListener != null)
						archive.setOnArchiveCreatedListener(mOnArchiveCreatedListener);
					if (mOnProgressUpdateListener != null)
						archive.setOnProgressUpdateListener(mOnProgressUpdateListener);
					// Zip positions map to Normal, Fast, Good, Best and None in that order, and
					// Tar positions map to None, GZip, BZip2 and Lzma. These orders must match the
					// compression_level and compression_tar arrays and the suffix switch above.
					// Any other position leaves the Archive's own default.
					switch (type) {
					case Zip:
						switch (comprSpin.getSelectedItemPosition()) {
						case 0:
							archive.setZipCompression(Archive.ZipCompression.Normal);
							break;
						case 1:
							archive.setZipCompression(Archive.ZipCompression.Fast);
							break;
						case 2:
							archive.setZipCompression(Archive.ZipCompression.Good);
							break;
						case 3:
							archive.setZipCompression(Archive.ZipCompression.Best);
							break;
						case 4:
							archive.setZipCompression(Archive.ZipCompression.None);
							break;
						}
						break;
					case Tar:
						switch (comprSpin.getSelectedItemPosition()) {
						case 0:
							archive.setTarCompression(Archive.TarCompression.None);
							break;
						case 1:
							archive.setTarCompression(Archive.TarCompression.GZip);
							break;
						case 2:
							archive.setTarCompression(Archive.TarCompression.BZip2);
							break;
						case 3:
							archive.setTarCompression(Archive.TarCompression.Lzma);
							break;
						}
						break;
					}
					// Runs after the dialog has already been dismissed, so progress and completion
					// are reported only through the forwarded listeners.
					archive.create();
				}
			}
		}
	};

	private AdapterView.OnItemSelectedListener mOnArchiveTypeSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Installs a new adapter rather than editing the old one. Zip selects compression
			// index 0 and Tar selects index 1, which the suffix switch maps to ".tar.gz". Any
			// other position leaves the current list in place.
			if (pos == 0) {
				// Zip
				arrComprAdapter = new ArrayAdapter<String>(
						mContext, 
						android.R.layout.simple_spinner_item, 
						mContext.getResources().getStringArray(R.array.compression_level));
				arrComprAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				comprSpin.setAdapter(arrComprAdapter);
				comprSpin.setSelection(0);
			} else if (pos == 1) {
				// Tar
				arrComprAdapter = new ArrayAdapter<String>(
						mContext, 
						android.R.layout.simple_spinner_item, 
						mContext.getResources().getStringArray(R.array.compression_tar));
				arrComprAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				comprSpin.setAdapter(arrComprAdapter);
				comprSpin.setSelection(1);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
}
