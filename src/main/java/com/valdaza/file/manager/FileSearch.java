/*
 * Searches a folder tree for files whose names contain the typed text, case ignored, and lists the
 * hits live in a sorted list. Each edit of the search bar cancels any running search and clears
 * the results. If the text has two or more characters, it starts one of two tasks: a plain
 * recursive walk (FileFinder), or a busybox find run through su (RootFileFinder) when the start
 * folder can't be read. Both tasks build a FileInfo for each hit on their background thread and
 * publish it. onProgressUpdate then adds it to the shared mFiles on the UI thread, re-sorts with
 * mFileSorter and refreshes the adapter. Tapping a hit opens it, or shows a script dialog for
 * scripts.
 */
package com.valdaza.file.manager;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.adapter.SearchListAdapter;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.comparators.FileSorter.SortTypes;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.valdaza.quickaction.ActionItem;
import com.valdaza.quickaction.QuickAction3D;
import com.valdaza.quickaction.QuickAction3D.OnActionItemClickListener;
import com.valdaza.roothelper.RootHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FileSearch extends Activity implements TextWatcher,
		OnItemClickListener {
	
	private static final String TAG = "FileSearch";
	
	private static final Status STATUS_RUNNING = AsyncTask.Status.RUNNING;
	
	public static final String KEY_SEARCH_PATH = "search_path";
	
	/**
	 * Set once in onCreate from whether the start folder is readable, and it decides which task
	 * every later search uses.
	 */
	private boolean mUseRootFileFinder;
	
	/**
	 * mBusybox is resolved once in onCreate and becomes the first word of the root find command.
	 */
	private String mSearchPath, mBusybox; 
	
	private TextView mTitleText, mEmptyListText;
	
	private ImageButton mMenuBtn;
	
	private EditText mSearchBar;
	
	private ListView mListView;
	
	private ProgressBar mProgress;
	
	private SearchListAdapter mAdapter;
	
	/**
	 * Holds the results that are shown, and is changed only on the UI thread: filled by
	 * onProgressUpdate, cleared by onTextChanged and sorted in place by setSortType.
	 */
	private List<FileInfo> mFiles;
	
	private FileSorter.SortTypes mSortType;
	
	/**
	 * Rebuilt whenever mSortType changes, so hits that arrive later are sorted the same way as the
	 * ones already listed.
	 */
	private FileSorter mFileSorter;
	
	private RootFileFinder mRootFileFinder;
	
	/**
	 * mRootFileFinder and mFileFinder hold the most recently started task of each kind and stay
	 * null until the first search of that kind.
	 */
	private FileFinder mFileFinder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the views inflated below
        // use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.Theme_Holo_NoActionBar);
        } else {
            setTheme(R.style.Theme_Black_NoTitleBar);
        } 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_search);
		
		// Get data sent to activity
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with this key, since getExtras() returns null for
		// an intent without extras and that would throw here.
		mSearchPath = extras.getString(KEY_SEARCH_PATH);
		
		// Initialize Views and Adapters
		mTitleText = (TextView) findViewById(R.id.search_label);
		mMenuBtn = (ImageButton) findViewById(R.id.search_menu);
		mSearchBar = (EditText) findViewById(R.id.search_bar);
		mListView = (ListView) findViewById(R.id.listview);
		mEmptyListText = (TextView) findViewById(R.id.no_results);
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		mFiles = new ArrayList<FileInfo>();
		mAdapter = new SearchListAdapter(this);
		// Results start sorted by name ascending, and the sort menu highlights that entry until
		// the user picks another.
		mSortType = SortTypes.NAME_ASC;
		mFileSorter = new FileSorter(mSortType, true);
		
		mBusybox = new RootHelper(this).getUtilPath("busybox");
		
		mTitleText.setText(mSearchPath);
		mSearchBar.addTextChangedListener(this);
		mAdapter.setListItems(mFiles);
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		
		mMenuBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSortType(v);
			}
		});
		
		File search = new File(mSearchPath);
		// Example: for a folder the app may not list, canRead() is false, so every search in this
		// activity runs through su.
		mUseRootFileFinder = !search.canRead();
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// cancel(true) interrupts the recursive walk in search(), and the isCancelled() check keeps
		// further hits from being published.
		if (mFileFinder != null
				&& mFileFinder.getStatus() == STATUS_RUNNING) {
			mFileFinder.cancel(true);
		}
	}
	
	/**
	 * Swaps the list for the no-results text and back. The visibility checks make repeated calls
	 * cheap, which matters because a search calls this once per hit.
	 */
	private void setEmptyLayout(boolean isEmpty) {
		if (isEmpty && mEmptyListText.getVisibility() != View.VISIBLE) {
			mEmptyListText.setVisibility(View.VISIBLE);
			if (mListView.getVisibility() != View.GONE) {
				mListView.setVisibility(View.GONE);
			}
		} else if(!isEmpty && mListView.getVisibility() != View.VISIBLE){
			mListView.setVisibility(View.VISIBLE);
			mEmptyListText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fades the progress bar in or out. On hide, the bar is set GONE only when the disappear
	 * animation ends, so the fade stays visible.
	 */
	private void setProgress(boolean showProgress) {
		if (showProgress && mProgress.getVisibility() != View.VISIBLE) {
			mProgress.setVisibility(View.VISIBLE);
			mProgress.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear));
		} else if (!showProgress && mProgress.getVisibility() != View.GONE) {
			Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear);
			mProgress.setAnimation(anim);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mProgress.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
			anim.start();
		}
	}
	
	/**
	 * Shows a popup anchored to view with the eight sort orders and colours the current one.
	 * Action ids 0 to 7 are mapped back to SortTypes in the listener below, so the ids here and
	 * the cases there must stay in step.
	 */
	public void setSortType(View view) {
		QuickAction3D action = new QuickAction3D(this);
		Resources res = getResources();
		float size = MainUtil.convertDpToPixel(32, this);
		action.setImageSize(size, size);
		action.setTextSize(18);
		ActionItem sortNameAsc = new ActionItem(0, res.getString(R.string.s_name_asc),
				res.getDrawable(R.drawable.ic_menu_sort_name_asc));
		ActionItem sortNameDesc = new ActionItem(1, res.getString(R.string.s_name_desc),
				res.getDrawable(R.drawable.ic_menu_sort_name_desc));
		ActionItem sortSizeAsc = new ActionItem(2, res.getString(R.string.s_size_asc),
				res.getDrawable(R.drawable.ic_menu_sort_size_asc));
		ActionItem sortSizeDesc = new ActionItem(3, res.getString(R.string.s_size_desc),
				res.getDrawable(R.drawable.ic_menu_sort_size_desc));
		ActionItem sortDateAsc = new ActionItem(4, res.getString(R.string.s_date_asc),
				res.getDrawable(R.drawable.ic_menu_sort_date_asc));
		ActionItem sortDateDesc = new ActionItem(5, res.getString(R.string.s_date_desc),
				res.getDrawable(R.drawable.ic_menu_date_desc));
		ActionItem sortTypeAsc = new ActionItem(6, res.getString(R.string.s_type_asc),
				res.getDrawable(R.drawable.ic_menu_sort_type_asc));
		ActionItem sortTypeDesc = new ActionItem(7, res.getString(R.string.s_type_desc),
				res.getDrawable(R.drawable.ic_menu_sort_type_desc));
		int color = res.getColor(R.color.fb_color_sel);
		switch (mSortType) {
		case NAME_ASC:
			sortNameAsc.setTextColor(color);
			break;
		case NAME_DESC:
			sortNameDesc.setTextColor(color);
			break;
		case SIZE_ASC:
			sortSizeAsc.setTextColor(color);
			break;
		case SIZE_DESC:
			sortSizeDesc.setTextColor(color);
			break;
		case DATE_ASC:
			sortDateAsc.setTextColor(color);
			break;
		case DATE_DESC:
			sortDateDesc.setTextColor(color);
			break;
		case TYPE_ASC:
			sortTypeAsc.setTextColor(color);
			break;
		case TYPE_DESC:
			sortTypeDesc.setTextColor(color);
			break;
		}
		action.addActionItem(sortNameAsc);
		action.addActionItem(sortNameDesc);
		action.addActionItem(sortSizeAsc);
		action.addActionItem(sortSizeDesc);
		action.addActionItem(sortDateAsc);
		action.addActionItem(sortDateDesc);
		action.addActionItem(sortTypeAsc);
		action.addActionItem(sortTypeDesc);
		
		action.setOnActionItemClickListener(new OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction3D source, int pos, int actionId) {
				switch (actionId) {
				case 0:
					setSortType(SortTypes.NAME_ASC);
					break;
				case 1:
					setSortType(SortTypes.NAME_DESC);
					break;
				case 2:
					setSortType(SortTypes.SIZE_ASC);
					break;
				case 3:
					setSortType(SortTypes.SIZE_DESC);
					break;
				case 4:
					setSortType(SortTypes.DATE_ASC);
					break;
				case 5:
					setSortType(SortTypes.DATE_DESC);
					break;
				case 6:
					setSortType(SortTypes.TYPE_ASC);
					break;
				case 7:
					setSortType(SortTypes.TYPE_DESC);
					break;
				}
			}
		});
		action.show(view);
	}
	
	/**
	 * Re-sorts the results already found in place and redraws, without starting a new search.
	 */
	private void setSortType(SortTypes type) {
		mSortType = type;
		mFileSorter = new FileSorter(type, true);
		mFileSorter.sort(mFiles);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called once per matching file, on whatever thread runs search(). For FileFinder that is the
	 * background thread, so an implementation must not touch views.
	 */
	public static interface OnFileFoundListener {
		public void OnFileFound(File file);
	}
	
	/**
	 * Recursive walk. Directories are only descended into, never reported. A folder whose
	 * listFiles() returns null, for example one without read permission, is skipped silently. The
	 * match ignores case, as the root search's -iname does. The walk ends early once its thread is
	 * interrupted, as cancel(true) does to a running search.
	 */
	private void search(String path, String name, OnFileFoundListener listener) {
		File files[] = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (Thread.currentThread().isInterrupted()) return;
				if (f.isDirectory()) {
					search(f.getAbsolutePath(), name, listener);
				} else if (f.getName().toLowerCase().contains(name.toLowerCase())) {
					listener.OnFileFound(f);
				}
			}
		}
	}
	
	// Wraps a value in single quotes so the shell treats it as one literal word
	private static String shellQuote(String value) {
		// Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
		// reopens it.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Walks mSearchPath in Java, with the query as params[0], and streams each hit to the UI
	 * through publishProgress.
	 */
	class FileFinder
			extends AsyncTask<String, FileInfo, List<FileInfo>> {
		
		@Override
		protected void onPreExecute() {
			setProgress(true);
		}
		
		@Override
		protected List<FileInfo> doInBackground(String... params) {
			search(mSearchPath, params[0], new OnFileFoundListener() {
				
				@Override
				public void OnFileFound(File file) {
					// The whole FileInfo, thumbnail included, is built off the UI thread, so
					// onProgressUpdate only has to add and sort.
					final FileInfo info = new FileInfo();
					
					final String filename = file.getName();
					final String extension = FileUtils.getExtension(filename);
					final long filesize = file.length();
					final long lastmodified = file.lastModified();
					// KK is the hour from 0 to 11, and a adds the AM/PM marker after the seconds.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"MMM dd, yyyy KK:mm:ss a");
					final String date = sdf.format(lastmodified);
					final String size = Formatter.formatFileSize(
							getBaseContext(), filesize);
					
					info.setPath(file.getAbsolutePath());
					info.setFilename(filename);
					info.setFileSize(filesize);
					info.setSizeStr(size);
					info.setDate(date);
					info.setLastModified(lastmodified);
					info.setFileType(FileType.getFileType(extension));
					info.setFileIcon(ThumbnailUtil.getThumbnail(getApplicationContext(), file));
					
					// A hit found after cancel() is dropped, so a finished-off search adds nothing
					// to the list cleared for the next query.
					if (!isCancelled()) {
						publishProgress(info);
					}
				}
			});
			// Hits reach the UI only through publishProgress. onPostExecute ignores this value.
			return null;
		}
		
		@Override
		protected void onProgressUpdate(FileInfo... values) {
			super.onProgressUpdate(values);
			setEmptyLayout(false);
			mFiles.add(values[0]);
			// The whole list is re-sorted on every hit, so the order holds while results keep
			// arriving.
			mFileSorter.sort(mFiles);
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(List<FileInfo> result) {
			// A cancelled task gets onCancelled instead of this, so only a search that runs to its
			// end hides the bar here.
			setProgress(false);
		}
	}
	
	/**
	 * Runs busybox find as root and turns each output line into a FileInfo, published like
	 * FileFinder's hits.
	 */
	class RootFileFinder extends AsyncTask<String, FileInfo, Void> {
		
		@Override
		protected void onPreExecute() {
			setProgress(true);
		}

		@Override
		protected Void doInBackground(String... params) {
			Runtime runtime = Runtime.getRuntime();
			Process proc = null;
			// Get permission to run commands as root
			try {
				// If su can't be started, the catch below logs, proc ends up null and the task
				// finishes with no hits.
				proc = runtime.exec("su");
				// Run command(s) as root
				final DataOutputStream cmd = new DataOutputStream(
						proc.getOutputStream());
				// Checked before the command is written, so a search cancelled this early never
				// starts find.
				if (isCancelled()) {
					proc.destroy();
					return null;
				}
				// exec replaces the su shell with find, so the process ends when find ends and
				// waitFor() returns. Both arguments are quoted so spaces and quotes in them stay
				// literal. -iname matches case-insensitively: the query foo becomes '*foo*'. find's
				// errors come on its output too, so no pipe is left unread.
				cmd.writeBytes("exec " + mBusybox + " " + "find "
						+ shellQuote(mSearchPath) + " -type f" + " -iname "
						+ shellQuote("*" + params[0] + "*") + " 2>&1\n");
				cmd.flush();
			} catch (Exception e) {
				Log.e(TAG, "Exception while trying to run command "
						+ e.getMessage());
				if (proc != null) proc.destroy();
				proc = null;
			}
			// Read the response of commands
			if (proc != null) {
				try {
					DataInputStream response = new DataInputStream(proc
							.getInputStream());
					String line = "";
					try {
						// The output is read as find prints it, up to its end, before waitFor():
						// find would block on a full pipe that nobody reads.
						while ((line = response.readLine()) != null) {
							File file = new File(line);
							// Output lines that are not existing paths are skipped, which includes
							// the error messages that 2>&1 mixes into the output.
							if (file.exists()) {

								FileInfo info = new FileInfo();
								
								String filename = file.getName();
								String extension = FileUtils.getExtension(filename);
								final long filesize = file.length();
								final long lastmodified = file.lastModified();
								SimpleDateFormat sdf = new SimpleDateFormat(
										"MMM dd, yyyy KK:mm:ss a");
								String date = sdf.format(lastmodified);
								String size = Formatter.formatFileSize(
										getBaseContext(), filesize);
								
								if (!isCancelled()) {
									
									info.setPath(file.getAbsolutePath());
									info.setFilename(filename);
									info.setFileSize(filesize);
									info.setSizeStr(size);
									info.setDate(date);
									info.setLastModified(lastmodified);
									info.setFileType(FileType.getFileType(extension));
									info.setFileIcon(ThumbnailUtil.getThumbnail(getApplicationContext(), file));
									
									if (!isCancelled()) {
										publishProgress(info);
									}
								} else {
									// On cancel, reading stops at once, and the destroy below ends
									// find.
									break;
								}
							}
						}
						response.close();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
					// Ends find if the search was cancelled (after the end of its output it has
					// exited already) and closes the process's streams.
					proc.destroy();
					proc.waitFor();
				} catch (InterruptedException e) {
					Log.e(TAG, "runWaitFor " + e.toString());
				} catch (NullPointerException e) {
					Log.e(TAG, "runWaitFor " + e.toString());
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(FileInfo... values) {
			super.onProgressUpdate(values);
			setEmptyLayout(false);
			mFiles.add(values[0]);
			mFileSorter.sort(mFiles);
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			setProgress(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Skipped before the first search, so typing the first character doesn't switch to the
		// no-results layout.
		if (mFileFinder != null || mRootFileFinder != null) {
			if (mFileFinder != null 
					&& mFileFinder.getStatus() == STATUS_RUNNING) {
				mFileFinder.cancel(true);
			}
			if (mRootFileFinder != null
					&& mRootFileFinder.getStatus() == STATUS_RUNNING) {
				mRootFileFinder.cancel(true);
			}
			mFiles.clear();
			mAdapter.notifyDataSetChanged();
			mEmptyListText.setText(getString(R.string.fb_no_results));
			setEmptyLayout(true);
		}
		String txt = mSearchBar.getText().toString();
		// Example: after "a" nothing runs and the text reads no results; after "ab" a search for
		// ab starts.
		if (txt.length() > 1) {
			mEmptyListText.setText(getString(R.string.fb_searching));
			if (mUseRootFileFinder) {
				mRootFileFinder = new RootFileFinder();
				mRootFileFinder.execute(txt);
			} else {
				mFileFinder = new FileFinder();
				mFileFinder.execute(txt);
			}
		} else {
			mEmptyListText.setText(getString(R.string.fb_no_results));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos,
			long id) {
		final List<FileInfo> files = mAdapter.getListItems();
		final FileInfo fileInfo = files.get(pos);
		if (fileInfo.getFileType() == FileType.FileTypes.SCRIPT) {
			final ScriptHandler sh = new ScriptHandler(this, fileInfo);
			sh.showDialog();
		} else {
			new OpenFileActions(this).openFile(fileInfo);
		}
	}
}
