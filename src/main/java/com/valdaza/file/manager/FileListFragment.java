/*
 * Hosts one tab of the file browser: it builds a FileList for a starting path and sends taps to
 * handlers chosen by file type. It also registers the list in RootBrowser.sFileLists under its tab
 * position. The path and position are saved and restored across recreation, so a rebuilt tab
 * reopens at the folder the user had reached.
 */
package com.valdaza.file.manager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.R;
import com.valdaza.file.manager.actions.open_actions.APKhandler;
import com.valdaza.file.manager.actions.open_actions.LongClickDialog;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.filelist.OnFileLongClickListener;
import com.valdaza.file.manager.util.FileType;

public class FileListFragment extends Fragment {
	private static final String TAG = "FileListFragment";
	private static final String KEY_PATH = "path";
	private static final String KEY_POSITION = "position";

	private FileList mFileList;
	private String mPath;
	private int mPosition;

	/**
	 * Sets the fields directly instead of through arguments, so after recreation they come back
	 * only from onSaveInstanceState.
	 */
	public static FileListFragment newInstance(String path, int position) {
		FileListFragment f = new FileListFragment();
		f.mPath = path;
		f.mPosition = position;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// On recreation the saved values replace the defaults, which were never set because
		// newInstance was not called.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_PATH))
				mPath = savedInstanceState.getString(KEY_PATH);
			if (savedInstanceState.containsKey(KEY_POSITION))
				mPosition = savedInstanceState.getInt(KEY_POSITION);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fb_filelist, null);
		mFileList = new FileList(getActivity(), layout);
		mFileList.setIsUsingOutsideToolbar(true);
		mFileList.setIsTabbedView(true);

		// The listing must happen before setToolbar, which reads the list's toolbar view and main
		// items.
		mFileList.listFiles(mPath);

		mFileList.setToolbar(mFileList.mToolbarView, mFileList.mMainToolbarItems);

		mFileList.setOnFileListExitListener(new OnFileListExitListener() {
			@Override public void onFileListExit() {
				getActivity().finish();
			}
		});

		mFileList.setOnFileClickListener(new OnFileClickListener() {
			@Override public void onFileClicked(View view, FileInfo file) {
				// APKs and scripts get their own dialogs, and every other type is opened through
				// OpenFileActions.
				if (file.getFileType() == FileType.FileTypes.APK) {
					APKhandler handler = new APKhandler(mFileList, file);
					handler.showDialog();
				} else if (file.getFileType() == FileType.FileTypes.SCRIPT) {
					ScriptHandler handler = new ScriptHandler(getActivity(), file);
					handler.showDialog();
				} else {
					new OpenFileActions(getActivity()).openFile(file);
				}
			}
		});

		mFileList.setOnFileLongClickListener(new OnFileLongClickListener() {
			@Override public void onFileLongClick(View view, FileInfo file) {
				new LongClickDialog(mFileList, file).create().show();
			}
		});

		// Registers this tab's list by position, so an entry for the same position is replaced.
		RootBrowser.sFileLists.put(mPosition, mFileList);

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the folder the list currently shows rather than the starting path. The else branch
		// keeps the original path when no view was ever created.
		if (mFileList != null) {
			outState.putString(KEY_PATH, mFileList.mPath);
			outState.putInt(KEY_POSITION, mPosition);
		} else {
			outState.putString(KEY_PATH, mPath);
			outState.putInt(KEY_POSITION, mPosition);
		}
	}

}
