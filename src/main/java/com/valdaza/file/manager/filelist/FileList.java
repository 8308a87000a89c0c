/*
 * Drives one file-browser screen inside an existing view hierarchy: it finds the widgets, reads
 * preferences, lists a disk directory or one level of a zip, rar or tar archive, and feeds the
 * result to one shared adapter. Construction must run in a fixed order (preferences, widgets,
 * helpers, view wiring), since later steps read values set by earlier ones. Every kind of
 * navigation ends in a background loader: item clicks, breadcrumb taps, back presses and history
 * moves. Each loader's onPostExecute refills mFiles and mAllFiles, restores the scroll position,
 * starts thumbnail loading and rebuilds the breadcrumb and storage bars. The three archive flags,
 * with their matching file and entry-path fields, decide which mode every handler runs in.
 */
package com.valdaza.file.manager.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.Shortcut;
import com.valdaza.file.manager.actions.extract.ExtractRar;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.actions.open_actions.APKhandler;
import com.valdaza.file.manager.actions.open_actions.ArchiveActions;
import com.valdaza.file.manager.actions.open_actions.LongClickDialog;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.adapter.FileListAdapter;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.sqlite.TableListActivity;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.toolbar.ToolbarHelper;
import com.valdaza.file.manager.toolbar.ToolbarListener;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.Prefs;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.valdaza.linearcolorbar.LinearColorBar;
import com.valdaza.roothelper.Remounter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * A caller passes in a root view that holds the ids looked up in loadWidgets, then calls
 * loadDefaultList or listFiles to show the first directory.
 */
@SuppressWarnings("unused")
public class FileList {

	private static final String TAG = "FileList";
	
	/**
	 * Keys into mBrowsingHistory; each maps to an Integer-keyed map used as a stack whose keys run
	 * 0..size-1.
	 */
	public static final String KEY_NEXT = "next";
	public static final String KEY_BACK = "back";

	/**
	 * What the thumbnail loaders send from their background threads so the adapter refresh runs on
	 * the handler's thread.
	 */
	private static final int MSG_NOTIFY_DATA_SET_CHANGED = 0;

	public enum Theme {
		Light_Theme, Dark_Theme
	}

	public enum FileView {
		DETAILED_LISTVIEW, SIMPLE_LISTVIEW, SIMPLE_GRIDVIEW
	}

	public Context mContext;
	public ViewGroup mRootView;
	private Prefs mPrefs;

	/**
	 * Passed to every FileSorter built here, so directories sort ahead of files when true.
	 */
	public boolean mListFoldersFirst;
	protected boolean mShowHiddenFiles;
	protected boolean mEnableFastScroll;
	protected boolean mNavigationBarBrowsing;
	protected boolean mExploreRarFiles, mExploreTarFiles, mExploreZipFiles;
	protected boolean mExploreDirectories, mExploreFiles, mExploreDatabaseFiles;
	protected boolean mAddParentFolder;
	protected boolean mIsTabbedView;
	public boolean mIsUsingOutsideToolbar;
	protected boolean mShowImageThumbnails;
	protected boolean mShowNavigationBar, mShowStorageBar;
	/**
	 * The back behaviour is compared against "never_exit" and "exit_on_first_attempt"; any other
	 * value, including the default "exit_on_second_attempt", needs two back presses at the top.
	 */
	protected String mOnBackPressedBehavior, mDateFormat;
	public String mHomeDirectory;
	/**
	 * Compared with mPath in onBackPressed; when the two are equal, back stops climbing and goes
	 * to the exit handling.
	 */
	protected String mLastDir;
	/**
	 * Set by the first back press at the top, after the toast is shown, so the next press exits;
	 * any navigation into a directory or archive resets it.
	 */
	protected boolean mDoExit;

	/**
	 * At most one of these is set by the click handlers; isBrowsingRegularFiles is true only when
	 * all three are false, and every FileLoader clears them before it loads.
	 */
	public boolean mIsViewingZipArchive;
	public boolean mIsViewingTarArchive;
	public boolean mIsViewingRarArchive;
	private Drawable mZipIcon;
	/**
	 * Entry path inside the archive, relative to its root: "" at the root, with no leading slash,
	 * and nested directories carry a trailing slash, as in "a/b/".
	 */
	public String mZipPath;
	/**
	 * Absolute disk path of the archive being browsed; the rar and tar pairs below follow the same
	 * rules.
	 */
	public String mZipFile;
	public String mTarPath;
	public String mTarFile;
	public String mRarPath;
	public String mRarFile;
	/**
	 * The disk directory currently listed. FileLoader.doInBackground writes it before the listing
	 * arrives, and addFileToList and the storage bar read it.
	 */
	public String mPath;
	/**
	 * Back and forward stacks under KEY_BACK and KEY_NEXT; the top of the back stack is the
	 * directory now shown.
	 */
	public HashMap<String, HashMap<Integer, String>> mBrowsingHistory;

	public Theme mTheme;
	public FileView mFileView;
	public FileListToolbar.ToolbarView mToolbarView;

	public FileSorter mSorter;
	public FileSorter.SortTypes mSortType;
	private FileListToolbar mToolbar;
	private OnFileClickListener mOnFileClickListener;
	private OnFileLongClickListener mOnFileLongClickListener;
	private OnFileListExitListener mOnFileListExitListener;
	private FileListToolbar.OnToolbarItemClickListener mOnToolbarListener;

	public ToolbarHelper mActionMenuHelper;

	/**
	 * First visible row per path key, saved before leaving a view and looked up when a listing for
	 * that key is shown again.
	 */
	private HashMap<String, Integer> mListPositions;

	private TextView mUsedStorageText, mFreeStorageText;
	private TextView mStorageChartLabel;
	private LinearLayout mStorageLayout;
	private LinearColorBar mColorBar;

	public boolean mMultiSelMode;

	public FileLister mFileLister;

	/**
	 * mAllFiles holds the full current listing, and mFiles is the adapter's list, which the filter
	 * narrows. mSelFiles is what the multiple copy and move actions read.
	 */
	public List<FileInfo> mAllFiles, mFiles, mSelFiles;

	public FileListToolbar.ToolbarItem[] mMainToolbarItems, mActionToolbarItems;

	public FileListAdapter mAdapter;

	private HorizontalScrollView mNavBarScroller;

	private LinearLayout mNavigatorBar, mButtonLayout;

	private ListView mListView;

	private GridView mGridView;

	public RelativeLayout mFilterLayout;

	public EditText mFilter;

	private Button mPositiveButton, mNegativeButton;

	/**
	 * The file chosen for the pending action; setActionButtons sets it and the positive button
	 * reads it.
	 */
	public FileInfo mActionFile;

	private StatFs mStatFs;

	/**
	 * The last sizes shown, so text is only reformatted on change; -1 marks text that was cleared.
	 */
	private long mLastUsedStorage, mLastFreeStorage;

	/**
	 * Built without a Looper, so it is bound to the thread that constructs this FileList. The
	 * loaders call sendEmptyMessage from their background threads, and the adapter refresh runs
	 * here instead.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTIFY_DATA_SET_CHANGED:
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The positive button's tag holds the FileAction stored by setActionButtons. Each action
	 * targets mPath, the directory shown when the user confirms, not the one where the action
	 * began.
	 */
	private View.OnClickListener mOnButtonClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mPositiveButton) {
				Object tag = v.getTag();
				if (tag != null && tag instanceof FileAction) {
					FileAction action = (FileAction) tag;
					if (action == FileAction.Copy) {
						hideActionButtons();
						File src = mActionFile.getFile();
						File dest = new File(mPath, mActionFile.getFilename());
						// The target keeps the source's name inside mPath, passed through
						// FileUtils.getCopyName with the label "Copy".
						dest = FileUtils.getCopyName(dest.getAbsolutePath(),
								"Copy");
						CopyFile copyFile = new CopyFile(mContext, src, dest);
						copyFile.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
							@Override
							public void OnCopiedFile(boolean success, File dtFile) {
								if (success) {
									addFileToList(dtFile.getAbsolutePath());
								}
							}
						});
						copyFile.copy();
					} else if (action == FileAction.Move) {
						hideActionButtons();
						File srFile = mActionFile.getFile();
						File dtFile = new File(mPath, mActionFile.getFilename());
						MoveFile moveFile = new MoveFile(mContext, srFile,
								dtFile);
						moveFile.setOnMovedListener(new MoveFile.OnMovedListener() {
							@Override
							public void OnMoved(MoveFile moveFile,
									boolean success, File srFile, File dtFile) {
								if (success) {
									// After an overwrite the destination row is already listed, so
									// only the source row is removed.
									if (moveFile.isOverwrite() == false) {
										addFileToList(dtFile.getAbsolutePath());
									}
									deleteFileFromList(srFile.getAbsolutePath());
								}
							}
						});
						// When the destination already exists the user is asked about overwriting,
						// and the move does not start directly.
						if (FileUtils.fileExists(dtFile.getAbsolutePath())) {
							moveFile.askOverwrite();
						} else {
							moveFile.move();
						}
					} else if (action == FileAction.Extract) {
						hideActionButtons();
						// Extracts into a folder in mPath named after the archive without its
						// extension; APK is handled as a zip, and other types start nothing.
						File dest = new File(
								mPath,
								FileUtils.getNameWithNoExtension(mActionFile
										.getFilename()));
						if (mActionFile.getFileType() == FileType.FileTypes.ZIP
								|| mActionFile.getFileType() == FileType.FileTypes.APK) {
							ExtractZip extractThread = new ExtractZip(
									FileList.this, mActionFile.getFile(), dest);
							extractThread.execute();
						} else if (mActionFile.getFileType() == FileType.FileTypes.TAR) {
							ExtractTar extractThread = new ExtractTar(
									FileList.this, mActionFile.getFile(), dest);
							extractThread.execute();
						} else if (mActionFile.getFileType() == FileType.FileTypes.RAR) {
							ExtractRar extractThread = new ExtractRar(
									FileList.this, mActionFile.getFile(), dest);
							extractThread.execute();
						}
					} else if (action == FileAction.Create_Shortcut) {
						hideActionButtons();
						File dest = new File(mPath, mActionFile.getFilename());
						Shortcut shortcut = new Shortcut(FileList.this,
								mActionFile.getFile(), dest);
						shortcut.create();
					} else if (action == FileAction.Copy_Multiple) {
						hideActionButtons();
						// Copies every entry of mSelFiles into the mPath directory; each file that
						// is copied successfully is added to the list through the callback.
						File[] files = new File[mSelFiles.size()];
						for (int i = 0; i < mSelFiles.size(); i++) {
							files[i] = mSelFiles.get(i).getFile();
						}
						CopyFile copyFile = new CopyFile(mContext, files,
								new File(mPath));
						copyFile.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
							@Override
							public void OnCopiedFile(boolean success, File dtFile) {
								if (success) {
									addFileToList(dtFile.getAbsolutePath());
								}
							}
						});
						copyFile.copy();
						return;
					} else if (action == FileAction.Move_Multiple) {
						hideActionButtons();
						// The destination is the mPath directory itself; unlike the single move,
						// there is no existence check before move().
						File dtFile = new File(mPath);
						MoveFile moveFile = new MoveFile(mContext, mSelFiles,
								dtFile);
						moveFile.setOnMovedListener(new MoveFile.OnMovedListener() {
							@Override
							public void OnMoved(MoveFile moveFile,
									boolean success, File srFile, File dtFile) {
								if (success) {
									if (moveFile.isOverwrite() == false) {
										addFileToList(dtFile.getAbsolutePath());
									}
									deleteFileFromList(srFile.getAbsolutePath());
								}
							}
						});
						moveFile.move();
					}
				}
			} else if (v == mNegativeButton) {
				hideActionButtons();
			}
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter's items are mFiles, which setupViews assigned to it, so this and the
			// long-click handler's mFiles.get index the same list.
			FileInfo fileInfo = mAdapter.getItem(position);
			// The ".." row (present when the parent folder preference is on) acts exactly like the
			// back key.
			if (fileInfo.getFilename().equals("..")) {
				onBackPressed();
				return;
			}
			// In multi-select mode every tap only toggles selection, directories and archives
			// included.
			if (mMultiSelMode) {
				fileInfo.setSelected(!fileInfo.isSelected());
				mAdapter.notifyDataSetChanged();
				return;
			}
			// Inside an archive, a directory reloads the same archive at that entry path and a
			// file opens the archive action dialog; no disk listing runs.
			if (mIsViewingZipArchive) {
				if (fileInfo.isDirectory()) {
					mZipPath = fileInfo.getPath();
					new ZipFileLoader(mZipFile, mZipPath).execute();
				} else {
					ArchiveActions archiveAction = new ArchiveActions(mContext,
							mZipFile, fileInfo.getPath());
					archiveAction.showDialog();
				}
			} else if (mIsViewingRarArchive) {
				if (fileInfo.isDirectory()) {
					mRarPath = fileInfo.getPath();
					new RarFileLoader(mRarFile, mRarPath).execute();
				} else {
					ArchiveActions archiveAction = new ArchiveActions(mContext,
							mRarFile, fileInfo.getPath());
					archiveAction.showDialog();
				}
			} else if (mIsViewingTarArchive) {
				if (fileInfo.isDirectory()) {
					mTarPath = fileInfo.getPath();
					new TarFileLoader(mTarFile, mTarPath).execute();
				} else {
					ArchiveActions archiveAction = new ArchiveActions(mContext,
							mTarFile, fileInfo.getPath());
					archiveAction.showDialog();
				}
			} else if (mExploreDirectories && fileInfo.isDirectory()) {
				// Clearing this means a later back press at the top shows the toast again instead
				// of exiting.
				mDoExit = false;
				new FileLoader().execute(new String[] { fileInfo.getPath() });
			} else {
				// An archive or database is only opened in place when mExploreFiles and its own
				// per-type preference are both on. Every other case falls through to the file
				// click listener.
				if (mExploreFiles) {
					switch (fileInfo.getFileType()) {
					case ZIP:
					case JAR:
						// ZIP and JAR also need FileUtils.isZipFile to pass; when it fails the
						// file goes to the click listener instead.
						if (mExploreZipFiles
								&& FileUtils.isZipFile(fileInfo.getPath())) {
							mZipIcon = fileInfo.getFileIcon();
							mIsViewingZipArchive = true;
							mZipFile = fileInfo.getPath();
							mZipPath = "";
							// Saves the scroll position of the folder that holds the archive,
							// which is the key FileLoader(false, true) looks up when back leaves
							// the archive.
							saveListViewLocation(new File(mZipFile).getParent());
							new ZipFileLoader(mZipFile, mZipPath).execute();
							mDoExit = false;
							return;
						}
						break;
					case TAR:
						if (mExploreTarFiles) {
							mIsViewingTarArchive = true;
							mTarFile = fileInfo.getPath();
							mTarPath = "";
							saveListViewLocation(new File(mTarFile).getParent());
							new TarFileLoader(mTarFile, mTarPath).execute();
							mDoExit = false;
							return;
						}
						break;
					case DATABASE:
						if (mExploreDatabaseFiles) {
							Intent intent = new Intent(mContext,
									TableListActivity.class);
							// TableListActivity receives the database path under the extra key
							// "database".
							intent.putExtra("database", fileInfo.getPath());
							mContext.startActivity(intent);
							mDoExit = false;
							return;
						}
						break;
					case RAR:
						if (mExploreRarFiles) {
							mIsViewingRarArchive = true;
							mRarFile = fileInfo.getPath();
							mRarPath = "";
							saveListViewLocation(new File(mRarFile).getParent());
							new RarFileLoader(mRarFile, mRarPath).execute();
							mDoExit = false;
							return;
						}
						break;
					default:
					}
				}
				if (mOnFileClickListener != null) {
					mOnFileClickListener.onFileClicked(view, fileInfo);
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returning false for ".." and in any archive mode leaves the long press unconsumed;
			// otherwise it is consumed even when no listener is set.
			FileInfo fileInfo = mFiles.get(position);
			if (fileInfo.getFilename().equals("..")
					|| isBrowsingRegularFiles() == false) {
				return false;
			}
			if (mOnFileLongClickListener != null) {
				mOnFileLongClickListener.onFileLongClick(view, fileInfo);
			}
			return true;
		}
	};

	private TextWatcher mFilterTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Changes made while the filter bar is hidden, such as clearing it programmatically,
			// leave the list alone.
			if (mFilterLayout.getVisibility() != View.VISIBLE) {
				return;
			}
			// Rebuilds the adapter's list from mAllFiles with a case-insensitive substring match.
			// For example, "DOC" keeps "Documents" and "mydoc.txt", and empty text keeps every
			// entry. The length test rejects names shorter than the search before contains runs.
			String searchText = mFilter.getText().toString().toLowerCase();
			int length = searchText.length();
			List<FileInfo> files = mAdapter.getListItems();
			files.clear();
			for (FileInfo fileInfo : mAllFiles) {
				String name = fileInfo.getFilename();
				if (length <= name.length()
						&& name.toLowerCase().contains(searchText)) {
					files.add(fileInfo);
				}
			}
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private ImageLoader mImageLoader;
	private ZipImageLoader mZipImageLoader;

	/**
	 * Searches the whole window hierarchy above the activity's content view for the widget ids.
	 */
	public FileList(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	/**
	 * The order matters: initializeVariables reads mSortType, mDateFormat and mHomeDirectory from
	 * loadPreferences, and setupViews needs the widgets and the adapter to exist.
	 */
	public FileList(Context context, ViewGroup rootView) {
		mContext = context;
		mRootView = rootView;
		loadPreferences();
		loadWidgets();
		initializeVariables();
		setupViews();
	}

	private void loadWidgets() {
		mNavBarScroller = (HorizontalScrollView) mRootView
				.findViewById(R.id.navigation_bar_hsv);
		mNavigatorBar = (LinearLayout) mRootView
				.findViewById(R.id.navigation_bar);
		mListView = (ListView) mRootView.findViewById(R.id.listview);
		mGridView = (GridView) mRootView.findViewById(R.id.gridview);

		mColorBar = (LinearColorBar) mRootView
				.findViewById(R.id.storage_color_bar);
		mStorageLayout = (LinearLayout) mRootView
				.findViewById(R.id.linear_colorbar);
		mStorageChartLabel = (TextView) mRootView
				.findViewById(R.id.storageChartLabel);
		mUsedStorageText = (TextView) mRootView
				.findViewById(R.id.usedStorageText);
		mFreeStorageText = (TextView) mRootView
				.findViewById(R.id.freeStorageText);

		mFilterLayout = (RelativeLayout) mRootView.findViewById(R.id.filter);
		mFilter = (EditText) mRootView.findViewById(R.id.et_filter);

		mButtonLayout = (LinearLayout) mRootView.findViewById(R.id.btns);
		mPositiveButton = (Button) mRootView.findViewById(R.id.positive_button);
		mNegativeButton = (Button) mRootView.findViewById(R.id.negative_button);
	}

	/**
	 * FileSorter, FileLister and StatFs take preference values here, so preferences must already
	 * be loaded. StatFs starts on the home directory and is later re-pointed at mount points.
	 */
	private void initializeVariables() {
		mAdapter = new FileListAdapter(this);
		mSorter = new FileSorter(mSortType, mListFoldersFirst);
		mListPositions = new HashMap<String, Integer>();
		mFiles = new ArrayList<FileInfo>();
		mAllFiles = new ArrayList<FileInfo>();
		mSelFiles = new ArrayList<FileInfo>();
		mFileLister = new FileLister(mContext, mDateFormat);
		mToolbar = new FileListToolbar(this);
		mStatFs = new StatFs(mHomeDirectory);

		mActionMenuHelper = new ToolbarHelper(this);
		// A default toolbar listener, which setToolbarListener may replace before setToolbar
		// attaches it.
		mOnToolbarListener = new ToolbarListener();
		mBrowsingHistory = new HashMap<String, HashMap<Integer, String>>();
	}

	private void setupViews() {
		// Both history stacks must exist before any FileLoader runs, since doInBackground writes
		// to the back stack.
		mBrowsingHistory.put(KEY_NEXT, new HashMap<Integer, String>());
		mBrowsingHistory.put(KEY_BACK, new HashMap<Integer, String>());
		mFileLister.setAddParent(mAddParentFolder);
		// The list and grid share one adapter whose backing list is mFiles, so changing mFiles and
		// notifying updates whichever view is visible.
		mAdapter.setListItems(mFiles);
		mListView.setAdapter(mAdapter);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		mGridView.setOnItemLongClickListener(mOnItemLongClickListener);
		mListView.setFastScrollEnabled(mEnableFastScroll);
		mGridView.setFastScrollEnabled(mEnableFastScroll);
		mFilter.addTextChangedListener(mFilterTextWatcher);
		mPositiveButton.setOnClickListener(mOnButtonClickListener);
		mNegativeButton.setOnClickListener(mOnButtonClickListener);
		setNavigationBar(mShowNavigationBar);
		setFileView(mFileView);
	}

	/**
	 * Installs the bottom toolbar and the default open and long-press handlers, then lists the
	 * home directory.
	 */
	public void loadDefaultList() {
		setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, mMainToolbarItems);
		setOnFileClickListener(new OnFileClickListener() {
			@Override
			public void onFileClicked(View view, FileInfo fileInfo) {
				// APKs and scripts get their own dialogs; every other type goes to
				// OpenFileActions.
				if (fileInfo.getFileType() == FileType.FileTypes.APK) {
					APKhandler apkHandler = new APKhandler(FileList.this,
							fileInfo);
					apkHandler.showDialog();
				} else if (fileInfo.getFileType() == FileType.FileTypes.SCRIPT) {
					ScriptHandler scriptHandler = new ScriptHandler(mContext,
							fileInfo);
					scriptHandler.showDialog();
				} else {
					new OpenFileActions(mContext).openFile(fileInfo);
				}
			}
		});
		setOnFileLongClickListener(new OnFileLongClickListener() {
			@Override
			public void onFileLongClick(View view, FileInfo fileInfo) {
				LongClickDialog longClick = new LongClickDialog(FileList.this,
						fileInfo);
				longClick.create().show();
			}
		});
		listFiles();
	}

	public void setOnFileClickListener(OnFileClickListener onFileClickListener) {
		mOnFileClickListener = onFileClickListener;
	}

	public void setOnFileLongClickListener(
			OnFileLongClickListener onFileLongClickListener) {
		mOnFileLongClickListener = onFileLongClickListener;
	}

	public void setOnFileListExitListener(
			OnFileListExitListener onFileListExitListener) {
		mOnFileListExitListener = onFileListExitListener;
	}

	public void setToolbarListener(FileListToolbar.OnToolbarItemClickListener listener) {
		mOnToolbarListener = listener;
	}

	/**
	 * A default FileLoader saves the current scroll position and history and scrolls the new
	 * listing to the top.
	 */
	public void listFiles(String path) {
		new FileLoader().execute(new String[] { path });
	}

	public void listFiles() {
		listFiles(mHomeDirectory);
	}

	/**
	 * Behaves like the ZIP branch of the item click handler but checks only mExploreZipFiles, not
	 * mExploreFiles.
	 */
	public void openZip(FileInfo fileInfo) {
		if (mExploreZipFiles && FileUtils.isZipFile(fileInfo.getPath())) {
			mZipIcon = fileInfo.getFileIcon();
			mIsViewingZipArchive = true;
			mZipFile = fileInfo.getPath();
			mZipPath = "";
			saveListViewLocation(new File(mZipFile).getParent());
			new ZipFileLoader(mZipFile, mZipPath).execute();
			mDoExit = false;
		}
	}

	/**
	 * Strips one leading slash only: "/a/b/" becomes "a/b/" and "a/b" is unchanged. replaceFirst
	 * takes a regex, but "/" has no special meaning in one.
	 */
	public static final String getArchivePath(String path) {
		return path.startsWith("/") ? path.replaceFirst("/", "") : path;
	}

	/**
	 * Opens the path in whichever mode is active, so in an archive the path is an entry path and
	 * not a disk path; breadcrumb taps and reloadPreferences come here.
	 */
	public void openPath(String path) {
		if (mIsViewingZipArchive) {
			mZipPath = getArchivePath(path);
			new ZipFileLoader(mZipFile, mZipPath).execute();
		} else if (mIsViewingRarArchive) {
			mRarPath = getArchivePath(path);
			new RarFileLoader(mRarFile, mRarPath).execute();
		} else if (mIsViewingTarArchive) {
			mTarPath = getArchivePath(path);
			new TarFileLoader(mTarFile, mTarPath).execute();
		} else {
			// A navigation bar tag ends in "/"; mPath is kept without it, as other listings set it.
			new FileLoader().execute(new String[] { new File(path).getPath() });
		}
	}

	/**
	 * In an archive mode this returns the entry path relative to the archive root, not a disk
	 * path.
	 */
	public String getCurrentPath() {
		return mIsViewingZipArchive ? mZipPath
				: (mIsViewingRarArchive ? mRarPath
						: (mIsViewingTarArchive ? mTarPath : mPath));
	}

	public boolean isBrowsingRegularFiles() {
		return !(mIsViewingZipArchive || mIsViewingRarArchive || mIsViewingTarArchive);
	}

	/**
	 * Sorts the list now displayed, which may be filtered, in place; later loaders use the new
	 * mSorter.
	 */
	public void setSortType(FileSorter.SortTypes sortType) {
		mSortType = sortType;
		mSorter = new FileSorter(sortType, mListFoldersFirst);
		mSorter.sort(mAdapter.getListItems());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Entries with no File are kept; only those whose File reports hidden are removed.
	 */
	private void removeHiddenFiles(List<FileInfo> fileList) {
		Iterator<FileInfo> i = fileList.iterator();
		while (i.hasNext()) {
			FileInfo fileInfo = i.next();
			File file = fileInfo.getFile();
			if (file != null && file.isHidden()) {
				i.remove();
			}
		}
	}

	/**
	 * Each value falls back to the default shown when the preference is missing.
	 * mNavigationBarBrowsing, both toolbar item sets and mTheme are fixed here and are not read
	 * from preferences.
	 */
	public void loadPreferences() {
		mPrefs = new Prefs(mContext);
		mDateFormat = mPrefs.getDateFormat();
		mFileView = mPrefs.getFileView();
		mSortType = mPrefs.getSortType();
		mToolbarView = mPrefs.getToolbarView();
		mOnBackPressedBehavior = mPrefs.getString("fb_on_back_pressed_behavior",
				"exit_on_second_attempt");
		mAddParentFolder = mPrefs.getBoolean("fb_add_parent_folder", true);
		mExploreDirectories = mPrefs.getBoolean("fb_explore_directories", true);
		mExploreFiles = mPrefs.getBoolean("fb_explore_files", true);
		mExploreDatabaseFiles = mPrefs.getBoolean("fb_explore_database_files", true);
		mExploreZipFiles = mPrefs.getBoolean("fb_explore_zip_files", true);
		mExploreRarFiles = mPrefs.getBoolean("fb_explore_rar_files", true);
		mExploreTarFiles = mPrefs.getBoolean("fb_explore_tar_files", true);
		mShowStorageBar = mPrefs.getBoolean("fb_show_storage_bar", false);
		mShowNavigationBar = mPrefs.getBoolean("fb_show_navigation_bar", true);
		mEnableFastScroll = mPrefs.getBoolean("fb_enable_fast_scroll", true);
		mShowImageThumbnails = mPrefs.getBoolean("fb_show_image_thumbnails",
				true);
		mHomeDirectory = mPrefs.getString("fb_home_directory", "/");
		mListFoldersFirst = mPrefs.getBoolean("fb_list_folders_first", true);
		mShowHiddenFiles = mPrefs.getBoolean("fb_show_hidden_files", true);

		mNavigationBarBrowsing = true;

		mMainToolbarItems = Constants.MAIN_TOOLBAR_ITEMS;
		mActionToolbarItems = Constants.ACTION_TOOLBAR_ITEMS;

		mTheme = Theme.Dark_Theme;
	}

	/**
	 * A new FileLister picks up a changed date format. When relist is true, the current path is
	 * reopened in the current mode, archive or disk.
	 */
	public void reloadPreferences(boolean relist) {
		loadPreferences();
		mFileLister = new FileLister(mContext, mDateFormat);
		mFileLister.setAddParent(mAddParentFolder);
		setFileView(mFileView);
		setSortType(mSortType);
		setNavigationBar(mShowNavigationBar);
		mListView.setFastScrollEnabled(mEnableFastScroll);

		// With the bar turned off, it slides down and is hidden; with it on, updateStorageUsage
		// decides visibility.
		if (mShowStorageBar) {
			updateStorageUsage();
		} else {
			mStorageLayout.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.slide_down));
			mStorageLayout.setVisibility(View.GONE);
		}

		if (relist) {
			openPath(getCurrentPath());
		}
	}

	/**
	 * Both list modes show the ListView and only SIMPLE_GRIDVIEW shows the GridView; the adapter
	 * is notified so rows are rebuilt after mFileView changes.
	 */
	public void setFileView(FileView view) {
		mFileView = view;
		mAdapter.notifyDataSetChanged();
		switch (view) {
		case DETAILED_LISTVIEW:
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			break;
		case SIMPLE_LISTVIEW:
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			break;
		case SIMPLE_GRIDVIEW:
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Items are skipped when the toolbar is GONE, and a null listener leaves the toolbar's current
	 * listener in place.
	 */
	public void setToolbar(FileListToolbar.ToolbarView view, FileListToolbar.ToolbarItem[] items) {
		mToolbar.setView(view);
		if (view != FileListToolbar.ToolbarView.GONE) {
			mToolbar.setToolbarItems(items);
		}
		if (mOnToolbarListener != null) {
			mToolbar.setOnToolbarItemClickListener(mOnToolbarListener);
		}
	}

	public void setIsUsingOutsideToolbar(boolean isUsingOutsideToolbar) {
		mIsUsingOutsideToolbar = isUsingOutsideToolbar;
	}

	public void setIsTabbedView(boolean usingTabs) {
		mIsTabbedView = usingTabs;
	}

	public void setNavigationBar(boolean visible) {
		mNavBarScroller.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The static flags on RootBrowserPrefs say whether preferences and files changed while the
	 * activity was stopped.
	 */
	public void onRestart() {
		if (RootBrowserPrefs.sReloadPreferences) {
			reloadPreferences(RootBrowserPrefs.sReloadFiles);
		}
	}

	/**
	 * Clears the shared flags so a later onRestart does not reload again.
	 */
	public void onPreferencesReloaded() {
		RootBrowserPrefs.sReloadPreferences = false;
		RootBrowserPrefs.sReloadFiles = false;
	}

	/** Call this when the FileList goes out of scope. */
	public void onDestroy() {
		cancelImageLoaders();
	}

	/**
	 * "never_exit" blocks exiting unless ignoreOnBackPref is set. Otherwise an exit listener takes
	 * priority, and finishing the activity is the fallback when the context is an Activity.
	 */
	public void onExit(boolean ignoreOnBackPref) {
		if (mOnBackPressedBehavior.equals("never_exit") && !ignoreOnBackPref) {
			return;
		} else if (mOnFileListExitListener != null) {
			mOnFileListExitListener.onFileListExit();
		} else if (mContext instanceof Activity) {
			((Activity) mContext).finish();
		}
	}

	public void onBackPressed() {
		// Worked out before the branches; getParent is null at "/", which sends back to the exit
		// handling.
		String parent = new File(mPath).getParent();

		if (mIsViewingZipArchive) {
			// Climbs one entry level. For example "a/b/" becomes "/a/b/", whose parent "/a" turns
			// into "a/"; "a/" gives "/", which becomes "" (the archive root). At the root, "/" has
			// a null parent, so the archive is left and its folder is relisted with the saved
			// scroll position restored.
			mZipPath = new File("/" + mZipPath).getParent();
			if (mZipPath == null) {
				mIsViewingZipArchive = false;
				new FileLoader(false, true).execute(new String[] { new File(
						mZipFile).getParent() });
			} else {
				mZipPath = mZipPath.replaceFirst("/", "");
				if (!mZipPath.equals("")) {
					mZipPath += "/";
				}
				new ZipFileLoader(mZipFile, mZipPath).execute();
			}
		} else if (mIsViewingRarArchive) {
			mRarPath = new File("/" + mRarPath).getParent();
			if (mRarPath == null) {
				mIsViewingRarArchive = false;
				new FileLoader(false, true).execute(new String[] { new File(
						mRarFile).getParent() });
			} else {
				mRarPath = mRarPath.replaceFirst("/", "");
				if (!mRarPath.equals("")) {
					mRarPath += "/";
				}
				new RarFileLoader(mRarFile, mRarPath).execute();
			}
		} else if (mIsViewingTarArchive) {
			mTarPath = new File("/" + mTarPath).getParent();
			if (mTarPath == null) {
				mIsViewingTarArchive = false;
				new FileLoader(false, true).execute(new String[] { new File(
						mTarFile).getParent() });
			} else {
				mTarPath = mTarPath.replaceFirst("/", "");
				if (!mTarPath.equals("")) {
					mTarPath += "/";
				}
				new TarFileLoader(mTarFile, mTarPath).execute();
			}
		} else if (parent != null && (mLastDir == null || !mLastDir.equals(mPath))) {
			new FileLoader(false, true).execute(new String[] { parent });
		} else if (mOnBackPressedBehavior.equals("exit_on_first_attempt")
				|| mDoExit) {
			onExit(false);
		} else {
			Toast.makeText(mContext,
					mContext.getString(R.string.tst_on_back_pressed),
					Toast.LENGTH_LONG).show();
			mDoExit = true;
		}
	}

	public HashMap<Integer, String> getHistory(String key) {
		return mBrowsingHistory.get(key);
	}

	/**
	 * Pushing KEY_BACK appends the path. If it equals the top of the forward stack, that entry is
	 * popped (the user went forward); any other path clears the forward stack. An empty forward
	 * stack gives get(-1), which is null, so nothing changes. Pushing KEY_NEXT appends the path to
	 * the forward stack and pops the top of the back stack.
	 */
	private void saveToHistory(String key, String path) {
		HashMap<Integer, String> backHistory = getHistory(KEY_BACK);
		HashMap<Integer, String> frwdHistory = getHistory(KEY_NEXT);
		if (key.equals(KEY_BACK)) {
			backHistory.put(backHistory.size(), path);
			String lastSavedFrwdHistory = frwdHistory.get(frwdHistory.size() - 1);
			if (lastSavedFrwdHistory != null) {
				if (lastSavedFrwdHistory.equals(path)) {
					frwdHistory.remove(frwdHistory.size() - 1);
				} else {
					frwdHistory.clear();
				}
			}
		} else if (key.equals(KEY_NEXT)) {
			frwdHistory.put(frwdHistory.size(), path);
			backHistory.remove(backHistory.size() - 1);
		}
	}

	/**
	 * Only peeks at the forward stack; the entry is popped when the new listing's history push
	 * matches it in saveToHistory.
	 */
	public void goForwardFromHistory() {
		if (isBrowsingRegularFiles()) {
			HashMap<Integer, String> frwdHistory = getHistory(KEY_NEXT);
			int key = frwdHistory.size() - 1;
			String nextPath = frwdHistory.get(key);
			if (nextPath != null) {
				listFiles(nextPath);
			}
		}
	}

	/**
	 * The top of the back stack is the current directory, so the target is at size-2. For example,
	 * with back [/, /sdcard, /sdcard/DCIM], /sdcard is listed, the forward stack becomes
	 * [/sdcard/DCIM] and back becomes [/, /sdcard]. History saving is off so the popped path is
	 * not pushed again.
	 */
	public void goBackFromHistory() {
		if (isBrowsingRegularFiles()) {
			HashMap<Integer, String> backHistory = getHistory(KEY_BACK);
			int key = backHistory.size() - 2;
			String path = backHistory.get(key);
			if (path != null) {
				saveToHistory(KEY_NEXT, mPath);
				FileLoader fileLoader = new FileLoader(false, true);
				fileLoader.setSaveHistory(false);
				fileLoader.execute(new String[] { path });
			}
		}
	}

	/**
	 * Records the first visible row of whichever view the file view mode shows, under the given
	 * key. The loaders call it from doInBackground, before their results replace the list.
	 */
	private void saveListViewLocation(String path) {
		int index;
		switch (mFileView) {
		case SIMPLE_GRIDVIEW:
			index = mGridView.getFirstVisiblePosition();
			break;
		default:
			index = mListView.getFirstVisiblePosition();
		}
		mListPositions.put(path, index);
	}

	/**
	 * Returns whether a saved position existed; without one, the list goes to the top.
	 */
	private boolean scrollToLastLocation(String path) {
		boolean result = false;
		Integer index = mListPositions.get(path);
		if (index != null) {
			scrollToPosition(index.intValue());
			result = true;
		} else {
			scrollToPosition(0);
		}
		return result;
	}

	/**
	 * The list is positioned at once, and both views get a second setSelection 100 ms later so the
	 * position still holds after the adapter change is laid out.
	 */
	private void scrollToPosition(final int position) {
		switch (mFileView) {
		case SIMPLE_GRIDVIEW:
			mGridView.clearFocus();
			mGridView.postDelayed(new Runnable() {
				public void run() {
					mGridView.setSelection(position);
				}
			}, 100);
			break;
		default:
			mListView.clearFocus();
			mListView.setSelectionFromTop(position, 0);
			mListView.postDelayed(new Runnable() {
				public void run() {
					mListView.setSelection(position);
				}
			}, 100);
		}
	}

	/**
	 * Ignored inside archives. With an outside toolbar, the toolbar is shown only while
	 * multi-select is on. Leaving the mode clears the selection flags on the displayed rows.
	 */
	public void setMultiSelMode(boolean multiSelMode) {
		if (isBrowsingRegularFiles() == false) {
			return;
		}
		mMultiSelMode = multiSelMode;
		if (multiSelMode == false) {
			if (mIsUsingOutsideToolbar) {
				mToolbar.setView(FileListToolbar.ToolbarView.GONE);
			}
			mToolbar.setToolbarItems(Constants.MAIN_TOOLBAR_ITEMS);

			List<FileInfo> files = mAdapter.getListItems();
			for (FileInfo info : files) {
				info.setSelected(false);
			}
			mAdapter.notifyDataSetChanged();
		} else {
			if (mIsUsingOutsideToolbar) {
				mToolbar.setView(FileListToolbar.ToolbarView.BTM_TOOLBAR);
				mToolbar.slideToolbarUp();
			}
			mToolbar.setToolbarItems(Constants.ACTION_TOOLBAR_ITEMS);
		}
	}

	/**
	 * The ".." row is never selected or unselected, so the multi-file actions never receive it.
	 */
	public void selectAll() {
		List<FileInfo> files = mAdapter.getListItems();
		for (FileInfo fileInfo : files) {
			if (fileInfo.getFilename().equals("..") == false) {
				fileInfo.setSelected(true);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public void unSelectAll() {
		List<FileInfo> files = mAdapter.getListItems();
		for (FileInfo fileInfo : files) {
			if (fileInfo.getFilename().equals("..") == false) {
				fileInfo.setSelected(false);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Only the displayed list is scanned, so rows hidden by the filter are left out even when they
	 * are flagged.
	 */
	public List<FileInfo> getSelectedFiles() {
		List<FileInfo> files = mAdapter.getListItems();
		List<FileInfo> selFiles = new ArrayList<FileInfo>();
		for (FileInfo fileInfo : files) {
			if (fileInfo.isSelected()) {
				selFiles.add(fileInfo);
			}
		}
		return selFiles;
	}

	public File[] getSelFiles() {
		List<FileInfo> selFiles = getSelectedFiles();
		int numOfFiles = selFiles.size();
		File[] files = new File[numOfFiles];
		for (int i = 0; i < numOfFiles; i++) {
			files[i] = selFiles.get(i).getFile();
		}
		return files;
	}

	/**
	 * With an outside toolbar and a RootBrowser present, that browser hides its own buttons
	 * instead. Otherwise the button row is set GONE only when the slide-out animation ends, while
	 * the labels are cleared at once.
	 */
	public void hideActionButtons() {
		if (mIsUsingOutsideToolbar) {
			RootBrowser rootBrowser = RootBrowser.getRootBrowser();
			if (rootBrowser != null) {
				rootBrowser.hideActionButtons();
				return;
			}
		}
		Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mButtonLayout.setVisibility(View.GONE);
			}
		});
		mButtonLayout.startAnimation(anim);
		mPositiveButton.setText("");
		mNegativeButton.setText("");
	}

	/**
	 * btns needs at least two entries: btns[0] labels the positive button and btns[1] the negative
	 * one. The action rides on the positive button's tag for mOnButtonClickListener. The slide-in
	 * runs only when the row is not already visible.
	 */
	public void setActionButtons(String[] btns, FileInfo fileInfo,
			FileAction action) {
		if (mIsUsingOutsideToolbar) {
			RootBrowser rootBrowser = RootBrowser.getRootBrowser();
			if (rootBrowser != null) {
				rootBrowser.setActionButtons(btns, fileInfo, action);
				return;
			}
		}
		mActionFile = fileInfo;
		mPositiveButton.setText(btns[0]);
		mNegativeButton.setText(btns[1]);
		mPositiveButton.setTag(action);
		if (mButtonLayout.getVisibility() != View.VISIBLE) {
			mButtonLayout.setVisibility(View.VISIBLE);
			mButtonLayout.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_left_in));
		}
	}

	/**
	 * In a tabbed view the call goes to RootBrowser. Otherwise a path is added only when its
	 * parent is mPath (a null parent counts as "/") and no row already has that path. For example,
	 * "/sdcard/a.txt" is added while showing "/sdcard" but only logged while showing "/". It
	 * returns true only when a row was added.
	 */
	public boolean addFileToList(String path) {
		if (mIsTabbedView) {
			RootBrowser browser = RootBrowser.getRootBrowser();
			if (browser != null) {
				browser.addFileToList(path);
				return true;
			}
		}
		FileInfo fileInfo = mFileLister.getFileInfo(path);
		if (fileInfo != null) {
			String parent = fileInfo.getFile().getParent();
			if (parent == null) {
				parent = "/";
			}
			if (parent.equals(mPath)) {
				boolean addToList = true;
				for (FileInfo fih : mAdapter.getListItems()) {
					if (fih.getPath().equals(path)) {
						addToList = false;
						break;
					}
				}
				if (addToList) {
					// Added to both the displayed list and mAllFiles, and only the displayed list
					// is re-sorted.
					mAdapter.getListItems().add(fileInfo);
					mAllFiles.add(fileInfo);
					mSorter.sort(mAdapter.getListItems());
					mAdapter.notifyDataSetChanged();
					return true;
				}
				return false;
			}
			Log.i(TAG, parent + " != " + mPath);
		} else {
			Log.i(TAG, "Failed getting file info for " + path);
		}
		return false;
	}

	/**
	 * Removes the first displayed row with the exact path, and the same object from mAllFiles; it
	 * returns false when no displayed row matches.
	 */
	public boolean deleteFileFromList(String path) {
		if (mIsTabbedView) {
			RootBrowser browser = RootBrowser.getRootBrowser();
			if (browser != null) {
				browser.deleteFileFromList(path);
				return true;
			}
		}
		for (Iterator<FileInfo> it = mAdapter.getListItems().iterator(); it
				.hasNext();) {
			FileInfo fileInfo = it.next();
			if (fileInfo.getPath().equals(path)) {
				it.remove();
				mAllFiles.remove(fileInfo);
				mAdapter.notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds one breadcrumb per path segment, tagged with the path up to that segment plus "/".
	 * For example, "/sdcard/DCIM" splits into "", "sdcard" and "DCIM", with tags "/", "/sdcard/"
	 * and "/sdcard/DCIM/".
	 */
	private void setDirectoryButtons(String path) {
		int resId;
		String subPath = "";
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNavigatorBar.removeAllViews();
		// A doubled leading slash is reduced to one so the split does not give two empty segments.
		if (path.startsWith("//")) {
			path = path.replaceFirst("/", "");
		}
		String[] directories = path.split(File.separator);
		// Splitting "/" gives an empty array, so one empty segment is put back to keep the root
		// crumb.
		if (directories.length == 0) {
			directories = new String[] { "" };
		}
		for (String dir : directories) {
			View view = layoutInflater.inflate(R.layout.fb_folder_path,
					mNavigatorBar, false);
			TextView name = (TextView) view.findViewById(R.id.folder_name);
			ImageView icon = (ImageView) view.findViewById(R.id.fb_home);
			subPath += dir + "/";
			// The empty root segment shows the archive-type icon, or the home icon on disk, and
			// hides its name.
			if (dir.equals("")) {
				if (mIsViewingZipArchive) {
					if (mZipIcon != null) {
						icon.setImageDrawable(mZipIcon);
					} else {
						icon.setImageResource(R.drawable.fb_zip);
					}
				} else if (mIsViewingRarArchive) {
					icon.setImageResource(R.drawable.fb_rar);
				} else if (mIsViewingTarArchive) {
					icon.setImageResource(R.drawable.fb_tar);
				} else {
					icon.setImageResource(R.drawable.fb_home);
				}
				name.setVisibility(View.GONE);
			} else {
				// Icons are chosen from the cumulative path; a segment with no matching directory
				// type hides its icon and shows only its name.
				FileType.Directories directoryType = FileType
						.getDirectoryType(subPath);
				resId = -1;
				switch (directoryType) {
				case EXTERNAL_STORAGE_DIR:
					resId = R.drawable.fb_sdcard;
					break;
				case DOWNLOAD_DIR:
					resId = R.drawable.fb_download_folder;
					break;
				case PICTURE_DIR:
					resId = R.drawable.fb_pic_folder;
					break;
				case MUSIC_DIR:
					resId = R.drawable.fb_audio_folder;
					break;
				case VIDEO_DIR:
					resId = R.drawable.fb_video_folder;
					break;
				case FONT_DIR:
					resId = R.drawable.fb_font_folder;
					break;
				case SYSTEM_DIR:
					resId = R.drawable.fb_system_folder;
					break;
				default:
					break;
				}
				if (resId != -1) {
					icon.setImageResource(resId);
				} else {
					icon.setVisibility(View.GONE);
				}
				name.setText(dir);
			}
			view.setTag(subPath);
			view.setClickable(true);
			if (mNavigationBarBrowsing) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isSoundEffectsEnabled()) {
							v.playSoundEffect(SoundEffectConstants.CLICK);
						}
						// Inside an archive the tag, such as "/a/", is turned back into an entry
						// path by openPath through getArchivePath.
						String path = (String) v.getTag();
						openPath(path);
					}
				});
			}
			mNavigatorBar.addView(view);
		}
		// Scrolls to the right end after the new crumbs are laid out, so the deepest segment stays
		// visible.
		mNavBarScroller.postDelayed(new Runnable() {
			@Override
			public void run() {
				mNavBarScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		}, 100);
	}

	/**
	 * Fills the storage bar for the filesystem that holds mPath. Both totals stay 0 when no mount
	 * is found or StatFs throws, and then the bar is hidden.
	 */
	private void updateStorageUsage() {
		long totalStorage = 0, freeStorage = 0, fileStorage = 0;
		CharSequence newLabel = null;

		String path = mPath;

		try {
			// Resolves symbolic links so the mount lookup sees the real path; on IOException the
			// raw mPath is used.
			path = new File(mPath).getCanonicalPath();
		} catch (IOException e) {
		}
		
		String filesystem = null;
		Remounter.Mount mount = Remounter.getMountFromPath(path);
		if (mount != null) {
			filesystem = mount.getMountPoint();
		}

		if (filesystem != null) {
			mStatFs.restat(filesystem);

			try {
				// The long cast stops int overflow, since 4,000,000 blocks of 4096 bytes is about
				// 16.4 GB.
				totalStorage = (long) mStatFs.getBlockCount()
						* mStatFs.getBlockSize();
				freeStorage = (long) mStatFs.getAvailableBlocks()
						* mStatFs.getBlockSize();
			} catch (IllegalArgumentException iae) {
			}

			// Known mount points get localized labels; any other mount shows its own path.
			if (filesystem.equals(Constants.EXTERNAL_STORAGE)
					|| filesystem.equals("/mnt/sdcard-ext")
					|| filesystem.equals("/storage/sdcard0")) {
				newLabel = mContext.getString(R.string.tv_storage_label_sd);
			} else if (filesystem.equals("/system")) {
				newLabel = mContext.getString(R.string.tv_storage_label_system);
			} else if (filesystem.equals("/data")) {
				newLabel = mContext
						.getString(R.string.tv_storage_label_internal);
			} else {
				newLabel = filesystem;
			}

			// Only count the files in the current directory
			for (FileInfo fileInfo : mFiles) {
				// Sums the sizes of the rows now displayed, which may be filtered.
				fileStorage += fileInfo.getFileSize();
			}

		}

		// The three ratios are the rest of the used space, the current folder's files, and the
		// free space. For example, total 100, free 40 and files 10 give 0.5, 0.1 and 0.4.
		if (totalStorage > 0) {
			if (newLabel != null) {
				mStorageChartLabel.setText(newLabel);
			}

			// Set the ratios (remaining, current files, free) on the color bar
			mColorBar.setRatios((float) (totalStorage - freeStorage - fileStorage)
					/ totalStorage, (float) fileStorage / totalStorage,
					(float) freeStorage / totalStorage);

			// Update the used storage size
			long usedStorage = totalStorage - freeStorage;
			if (mLastUsedStorage != usedStorage) {
				mLastUsedStorage = usedStorage;

				String sizeStr;
				// formatShortFileSize needs API level ECLAIR or later; older devices use the long
				// format.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					sizeStr = Formatter.formatShortFileSize(mContext,
							usedStorage);
				} else {
					sizeStr = Formatter.formatFileSize(mContext, usedStorage);
				}
				mUsedStorageText.setText(mContext.getString(R.string.tv_used,
						sizeStr));
			}

			// Update the free storage size
			if (mLastFreeStorage != freeStorage) {
				mLastFreeStorage = freeStorage;

				String sizeStr;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					sizeStr = Formatter.formatShortFileSize(mContext,
							freeStorage);
				} else {
					sizeStr = Formatter.formatFileSize(mContext, freeStorage);
				}
				mFreeStorageText.setText(mContext.getString(R.string.tv_free,
						sizeStr));
			}

			// Show the color bar
			if (mStorageLayout.getVisibility() != View.VISIBLE) {
				mStorageLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.slide_up));
				mStorageLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// Hide the color bar
			if (mStorageLayout.getVisibility() != View.GONE) {
				mStorageLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.slide_down));
				mStorageLayout.setVisibility(View.GONE);
			}

			// Reset the color bar, used storage and free storage
			mColorBar.setRatios(0f, 0f, 0f);

			// Hide the text
			if (mLastUsedStorage != -1) {
				// -1 marks the text as cleared, so a later nonzero size always differs and
				// rewrites it.
				mLastUsedStorage = -1;
				mUsedStorageText.setText("");
			}

			if (mLastFreeStorage != -1) {
				mLastFreeStorage = -1;
				mFreeStorageText.setText("");
			}
		}
	}

	/**
	 * Only running tasks are cancelled; cancel(true) may interrupt them, and both loaders also
	 * check isCancelled before each item.
	 */
	private void cancelImageLoaders() {
		if (mImageLoader != null
				&& mImageLoader.getStatus() == AsyncTask.Status.RUNNING) {
			mImageLoader.cancel(true);
		}
		if (mZipImageLoader != null
				&& mZipImageLoader.getStatus() == AsyncTask.Status.RUNNING) {
			mZipImageLoader.cancel(true);
		}
	}

	/**
	 * Lists a disk directory. Leaving any archive mode happens in onPreExecute, so every
	 * FileLoader lands back on disk.
	 */
	public class FileLoader extends AsyncTask<String, Void, List<FileInfo>> {

		/**
		 * By default the loader saves the old position, scrolls the new listing to the top and
		 * pushes history; back navigation uses (false, true) to restore the parent's saved
		 * position without overwriting it.
		 */
		private boolean mSaveLvPos = true;
		private boolean mScrollToLastPos = false;
		private boolean mSaveHistory = true;

		public FileLoader() {
		}

		public FileLoader(boolean saveLvPosition, boolean scrollToLastPos) {
			mSaveLvPos = saveLvPosition;
			mScrollToLastPos = scrollToLastPos;
		}

		public void setSaveHistory(boolean saveHistory) {
			mSaveHistory = saveHistory;
		}

		@Override
		protected void onPreExecute() {
			mIsViewingZipArchive = false;
			mIsViewingTarArchive = false;
			mIsViewingRarArchive = false;
			cancelImageLoaders();
		}

		@Override
		protected List<FileInfo> doInBackground(String... params) {
			List<FileInfo> files = new ArrayList<FileInfo>();
			// mPath is switched before the listing exists. A failed listing is logged and yields
			// an empty list, yet mPath and history still move to the new path.
			mPath = params[0];
			try {
				files.addAll(mFileLister.listFiles(mPath));
				mSorter.sort(files);
			} catch (Exception e) {
				Log.i(TAG, "Exception while listing files in " + mPath, e);
			}
			if (mSaveLvPos) {
				// The view still shows the old directory, and saving it under the new path's
				// parent keys it correctly when descending into a child.
				saveListViewLocation(new File(mPath).getParent());
			}
			if (mSaveHistory) {
				saveToHistory(KEY_BACK, mPath);
			}
			if (!mShowHiddenFiles) {
				removeHiddenFiles(files);
			}
			return files;
		}

		@Override
		protected void onPostExecute(List<FileInfo> files) {
			// The storage bar reads mFiles, so both lists must be refilled before
			// updateStorageUsage runs.
			mFiles.clear();
			mAllFiles.clear();
			mFiles.addAll(files);
			mAllFiles.addAll(files);
			mAdapter.notifyDataSetChanged();
			if (mScrollToLastPos) {
				scrollToLastLocation(mPath);
			} else {
				scrollToPosition(0);
			}
			if (mShowImageThumbnails) {
				mImageLoader = new ImageLoader();
				mImageLoader.execute(mFiles.toArray(new FileInfo[0]));
			}
			if (mShowNavigationBar) {
				setDirectoryButtons(mPath);
			}
			if (mShowStorageBar) {
				updateStorageUsage();
			}
		}
	}

	/*
	 * Loads zip file contents in background.
	 */
	class ZipFileLoader extends AsyncTask<Void, Void, List<FileInfo>> {
		/**
		 * These copies shadow the outer fields, so each loader works on the archive and entry it
		 * was built with.
		 */
		private String mZipFile, mZipPath;

		public ZipFileLoader(String zipFile, String zipPath) {
			mZipFile = zipFile;
			mZipPath = zipPath;
		}

		@Override
		protected void onPreExecute() {
			cancelImageLoaders();
		}

		@Override
		protected List<FileInfo> doInBackground(Void... params) {
			List<FileInfo> files = new ArrayList<FileInfo>();
			try {
				files.addAll(mFileLister.getZipFiles(mZipFile, mZipPath));
				mSorter.sort(files);
			} catch (Exception e) {
				Log.e(TAG, "Exception while listing files in " + mZipFile + "/"
						+ mZipPath, e);
			}
			// Nothing is saved at the archive root. Deeper levels save the current view under the
			// parent of "/" + archive + entry, the same form the lookup in onPostExecute builds
			// for the level being returned to.
			if (mZipPath != null && !mZipPath.equals("")) {
				saveListViewLocation(new File("/" + mZipFile, mZipPath)
						.getParent());
			}
			return files;
		}

		@Override
		protected void onPostExecute(List<FileInfo> files) {
			mFiles.clear();
			mAllFiles.clear();
			mFiles.addAll(files);
			mAllFiles.addAll(files);
			mAdapter.notifyDataSetChanged();
			scrollToLastLocation(new File("/" + mZipFile, mZipPath)
					.getAbsolutePath());
			// Only zip listings start a thumbnail loader; the rar and tar loaders keep whatever
			// icons their entries came with.
			if (mShowImageThumbnails) {
				mZipImageLoader = new ZipImageLoader();
				mZipImageLoader.execute(mFiles.toArray(new FileInfo[0]));
			}
			if (mShowNavigationBar) {
				setDirectoryButtons("/" + mZipPath);
			}
		}
	}

	/*
	 * Loads rar file contents in background.
	 */
	class RarFileLoader extends AsyncTask<Void, Void, List<FileInfo>> {
		private String mRarFile, mRarPath;

		public RarFileLoader(String rarFile, String rarPath) {
			mRarFile = rarFile;
			mRarPath = rarPath;
		}

		@Override
		protected void onPreExecute() {
			cancelImageLoaders();
		}

		@Override
		protected List<FileInfo> doInBackground(Void... params) {
			List<FileInfo> files = new ArrayList<FileInfo>();
			try {
				files.addAll(mFileLister.getRarFiles(mRarFile, mRarPath));
				mSorter.sort(files);
			} catch (Exception e) {
				Log.e(TAG, "Exception while listing files in " + mRarFile + "/"
						+ mRarPath, e);
			}
			if (mRarPath != null && !mRarPath.equals("")) {
				saveListViewLocation(new File("/" + mRarFile, mRarPath)
						.getParent());
			}
			return files;
		}

		@Override
		protected void onPostExecute(List<FileInfo> files) {
			mFiles.clear();
			mAllFiles.clear();
			mFiles.addAll(files);
			mAllFiles.addAll(files);
			mAdapter.notifyDataSetChanged();
			scrollToLastLocation(new File("/" + mRarFile, mRarPath)
					.getAbsolutePath());
			if (mShowNavigationBar) {
				setDirectoryButtons("/" + mRarPath);
			}
		}
	}

	/*
	 * Loads tar file contents in background.
	 */
	class TarFileLoader extends AsyncTask<Void, Void, List<FileInfo>> {
		private String mTarFile, mTarPath;

		public TarFileLoader(String tarFile, String tarPath) {
			mTarFile = tarFile;
			mTarPath = tarPath;
		}

		@Override
		protected void onPreExecute() {
			cancelImageLoaders();
		}

		@Override
		protected List<FileInfo> doInBackground(Void... params) {
			List<FileInfo> files = new ArrayList<FileInfo>();
			try {
				files.addAll(mFileLister.getTarFiles(mTarFile, mTarPath));
				mSorter.sort(files);
			} catch (Exception e) {
				Log.e(TAG, "Exception while listing files in " + mTarFile + "/"
						+ mTarPath, e);
			}
			if (mTarPath != null && !mTarPath.equals("")) {
				saveListViewLocation(new File("/" + mTarFile, mTarPath)
						.getParent());
			}
			return files;
		}

		@Override
		protected void onPostExecute(List<FileInfo> files) {
			mFiles.clear();
			mAllFiles.clear();
			mFiles.addAll(files);
			mAllFiles.addAll(files);
			mAdapter.notifyDataSetChanged();
			scrollToLastLocation(new File("/" + mTarFile, mTarPath)
					.getAbsolutePath());
			if (mShowNavigationBar) {
				setDirectoryButtons("/" + mTarPath);
			}
		}
	}

	/*
	 * Loads item icons in background.
	 */
	class ImageLoader extends AsyncTask<FileInfo, Void, Void> {
		@Override
		protected Void doInBackground(FileInfo... files) {
			PackageManager pm = mContext.getPackageManager();
			for (FileInfo fileInfo : files) {
				if (isCancelled()) {
					break;
				}
				Drawable thumbnail = null;
				FileType.FileTypes type = fileInfo.getFileType();
				if (type != null) {
					switch (type) {
					case IMAGE:
						thumbnail = ThumbnailUtil.decodeToDrawable(fileInfo.getPath());
						break;
					case VIDEO:
						thumbnail = ThumbnailUtil.getVidioThumbnail(fileInfo.getPath());
						break;
					case APK:
						thumbnail = ThumbnailUtil.getAppIcon(pm, fileInfo.getPath());
						break;
					default:
						// Non-media types check three rules in turn: names ending "@classes.dex",
						// then children of /data/data or any path ending /sdcard/Android/data,
						// then the special-icon lookup.
						if (fileInfo.getFilename().endsWith("@classes.dex")) {
							thumbnail = ThumbnailUtil.getAppIconFromDexFile(pm, fileInfo);
						} else if (fileInfo.getFile().getParent().equals("/data/data") || 
								fileInfo.getFile().getParent().endsWith("/sdcard/Android/data")) {
							thumbnail = ThumbnailUtil.drawAppIconOnDrawable(pm, fileInfo.getFileIcon(),fileInfo.getFilename());
						} else {
							thumbnail = ThumbnailUtil.getSpecialIcon(mContext, pm, fileInfo);
						}
					}
					if (thumbnail != null) {
						fileInfo.setFileIcon(thumbnail);
						mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
					}
				}
			}
			return null;
		}
	}

	class ZipImageLoader extends AsyncTask<FileInfo, Void, Void> {
		@Override
		protected Void doInBackground(FileInfo... files) {
			for (FileInfo fileInfo : files) {
				if (isCancelled()) {
					break;
				}
				Drawable thumbnail = null;
				FileType.FileTypes type = fileInfo.getFileType();
				if (type != null) {
					switch (type) {
					case IMAGE:
						Bitmap bitmap = ThumbnailUtil.getBitmapFromZip(
								mZipFile, fileInfo.getPath());
						if (bitmap != null)
							thumbnail = new BitmapDrawable(
									mContext.getResources(), bitmap);
						break;
					case APK:
						// The archive is opened and closed for each APK entry; an IOException is
						// logged and that entry is skipped.
						try (ZipFile zip = new ZipFile(mZipFile)) {
							bitmap = ThumbnailUtil.getApkIconFromZip(zip, fileInfo.getZipEntry());
						} catch (IOException e) {
							Log.e(TAG, "Failed getting app icon for '"
									+ fileInfo.getPath() + "' in zip '"
									+ mZipPath + "'", e);
							continue;
						}
						if (bitmap != null) {
							thumbnail = new BitmapDrawable(
									mContext.getResources(), bitmap);
						}
					}
					if (thumbnail != null) {
						fileInfo.setFileIcon(thumbnail);
						mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
					}
				}
			}
			return null;
		}
	}

}
