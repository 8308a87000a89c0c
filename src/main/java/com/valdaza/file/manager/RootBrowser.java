/*
 * Hosts a file browser with two swipeable panels, each a FileListFragment opened at a home
 * directory read from preferences or from a browse intent. Every panel's FileList sits in the
 * static sFileLists map under its page index, and the lifecycle, back key, add and remove calls go
 * to those panels through that map. A two-button bar carries a pending FileAction.
 * setActionButtons records the source file and the panel that was current when it was called. When
 * the positive button is pressed, the action runs with whichever panel is current at that moment
 * as the destination.
 */
package com.valdaza.file.manager;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valdaza.apps.R;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.Shortcut;
import com.valdaza.file.manager.actions.extract.ExtractRar;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.MainToolbar;
import com.valdaza.file.manager.toolbar.ToolbarListener;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.Prefs;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RootBrowser extends FragmentActivity {
    private static final String TAG = "FileLists";
    
    /**
     * Set in onCreate and handed out through getRootBrowser so code without a Context reference
     * can reach the live activity.
     */
    private static RootBrowser sActivity;
    
    /**
     * IDs of the bottom toolbar, top toolbar and navigation bar scroll views; onCreate hands them
     * to the pager through setScrollViewIds.
     */
    final int[] SCROLLVIEW_IDS = {R.id.hsv_btm_toolbar, R.id.hsv_top_toolbar,
            R.id.navigation_bar_hsv};
    
    protected CustomViewPager mPager;
    protected FileListerAdapter mAdapter;
    protected UnderlinePageIndicator mIndicator;
    private String[] mHomeDirectories;
    private LinearLayout mButtonLayout;
    private Button mPositiveButton;
    private Button mNegativeButton;
    /**
     * Panel that was current when setActionButtons ran; the move callbacks remove source entries
     * from it.
     */
    private FileList mFromList;
    
    /**
     * Keyed by page position; the loops in this class read keys 0 through size() - 1.
     */
    public static HashMap<Integer, FileList> sFileLists;
    /**
     * Single-file operand for Copy, Move, Extract and Create_Shortcut, set by setActionButtons.
     */
    public static FileInfo sActionFile;
    /**
     * Multi-selection operand for Copy_Multiple and Move_Multiple; nothing in this class assigns
     * it.
     */
    public static List<FileInfo> sSelFiles;
    
    public static RootBrowser getRootBrowser() {
        return sActivity;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(); // Set the theme
        // This must run before the FileListerAdapter is built, because the adapter's mCount
        // initializer reads mHomeDirectories.length and would get null otherwise.
        loadPreferences(); // Load preferences
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_main);
        sActivity = this; // Set this activity so other stuff can access it
        // Replaced on every onCreate, so entries from a previous activity instance are not kept.
        sFileLists = new HashMap<Integer, FileList>();
        mPager = (CustomViewPager) findViewById(R.id.pager);
        mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        mAdapter = new FileListerAdapter(getSupportFragmentManager());
        mButtonLayout = (LinearLayout) findViewById(R.id.btns);
        mPositiveButton = (Button) findViewById(R.id.positive_button);
        mNegativeButton = (Button) findViewById(R.id.negative_button);
        mPager.setScrollViewIds(SCROLLVIEW_IDS);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setFades(false);
        mPositiveButton.setOnClickListener(mOnButtonClickListener);
        mNegativeButton.setOnClickListener(mOnButtonClickListener);
        new DownloadUtils(this).getUtils();
        initToolbar();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestory()");
        deleteTempStorage();
        // Clears temp storage first, then lets each panel release its own resources.
        for (int i = 0; i < sFileLists.size(); i++) {
            FileList list = sFileLists.get(i);
            if (list != null) {
                list.onDestroy();
            }
        }
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart()");
        for (int i = 0; i < sFileLists.size(); i++) {
            FileList list = sFileLists.get(i);
            if (list != null) {
                list.onRestart();
            }
        }
        // These flags are cleared only after every panel's onRestart has run, so the flags stay
        // set while the panels are restarting.
        RootBrowserPrefs.sReloadPreferences = false;
        RootBrowserPrefs.sReloadFiles = false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Platforms older than Eclair do not call onBackPressed, so the first back key press is
        // routed to it by hand. Repeats are ignored so holding the key fires it once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
        // Back goes to the visible panel and super is not called, so the panel decides what back
        // does rather than the activity finishing directly.
        FileList list = sFileLists.get(mPager.getCurrentItem());
        if (list != null) {
            list.onBackPressed();
        }
    }
    
    /**
     * Set the theme according to what the OS allows
     */
    public void setTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.Theme_Holo_NoActionBar);
        } else {
            setTheme(R.style.Theme_Black_NoTitleBar);
        }
    }
    
    /**
     * Load the users preferences for the file browser
     */
    public void loadPreferences() {
        Prefs prefs = new Prefs(this);
        mHomeDirectories = new String[2];
        // Panel 1 falls back to "/" and panel 2 to a constant; the array length (2) becomes the
        // adapter's page count.
        mHomeDirectories[0] = prefs.getString("fb_home_directory_p1", "/");
        mHomeDirectories[1] = prefs.getString("fb_home_directory_p2",
                Constants.DEFAULT_HOME_DIRECTORY_PANEL2);
        // A folder shortcut (FolderShortcut) opens its folder in the first panel.
        if ("com.valdaza.root.browser.action.BROWSE_TO".equals(getIntent().getAction())
                && getIntent().getStringExtra("browse_to_path") != null) {
            // The extra is applied only when the action matches and the extra is non-null, so a
            // plain launch keeps the saved home directory.
            mHomeDirectories[0] = getIntent().getStringExtra("browse_to_path");
        }
    }
    
    /**
     * Creates the MainToolbar and add's the items from Constants class
     */
    public void initToolbar() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        MainToolbar toolbar = new MainToolbar(this, rootView);
        toolbar.setToolbarItems(Constants.MAIN_TOOLBAR_ITEMS);
        toolbar.setOnToolbarItemClickListener(new ToolbarListener());
    }
    
    /**
     * Deletes the temporary storage of the file browser on a background thread.
     */
    public static void deleteTempStorage() {
        // The delete runs on its own thread, so onDestroy returns without waiting for a large
        // directory to be removed.
        new Thread() {
            @Override
            public void run() {
                // Gives this worker thread its own Looper before the delete runs.
                Looper.prepare();
                final File file = new File(Constants.TEMP_STORAGE);
                if (file.exists()) {
                    FileUtils.deleteDirectory(file);
                }
            }
        }.start();
    }
    
    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }
    
    public FileList getFileList(int pos) {
        return sFileLists.get(pos);
    }
    
    /**
     * btns must hold at least two labels: index 0 for the positive button and index 1 for the
     * negative one. The FileAction rides on the positive button's tag and is read back in
     * mOnButtonClickListener.
     */
    public void setActionButtons(String[] btns, FileInfo fileInfo, FileAction action) {
        sActionFile = fileInfo;
        // Captures the source panel now; the user may swipe to another panel before confirming,
        // and that later panel becomes the destination.
        mFromList = getFileList(getCurrentItem());
        mPositiveButton.setText(btns[0]);
        mNegativeButton.setText(btns[1]);
        mPositiveButton.setTag(action);
        // The slide-in plays only when the bar was hidden, so a repeated call just relabels the
        // buttons and swaps the action.
        if (mButtonLayout.getVisibility() != View.VISIBLE) {
            mButtonLayout.setVisibility(View.VISIBLE);
            mButtonLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
                    R.anim.push_left_in));
        }
    }
    
    public void hideActionButtons() {
        Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_out);
        // The layout becomes GONE only when the slide-out ends, so the animation stays visible
        // while it plays; the labels are cleared at once.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mButtonLayout.setVisibility(View.GONE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        mButtonLayout.startAnimation(anim);
        mPositiveButton.setText("");
        mNegativeButton.setText("");
    }
    
    /**
     * Shows a newly created file in every panel currently listing its parent folder. For example,
     * "/sdcard/a.txt" has parent "/sdcard", so it appears only in panels whose mPath is "/sdcard".
     */
    public void addFileToList(String path) {
        for (int i = 0; i < sFileLists.size(); i++) {
            FileList fList = sFileLists.get(i);
            if (fList != null) {
                // Each panel builds its own FileInfo through its lister; a null result skips that
                // panel.
                FileInfo fInfo = fList.mFileLister.getFileInfo(path);
                if (fInfo != null) {
                    String parentPath = fInfo.getFile().getParent();
                    // A file directly under the root has a null parent, which is mapped to "/" so
                    // it can match a panel showing the root.
                    if (parentPath == null) {
                        parentPath = "/";
                    }
                    if (parentPath.equals(fList.mPath)) {
                        boolean addToList = true;
                        // Entries are compared by path so a file already listed is not added
                        // twice.
                        for (FileInfo fih : fList.mAdapter.getListItems()) {
                            if (fih.getPath().equals(path)) {
                                addToList = false;
                                break;
                            }
                        }
                        if (addToList) {
                            fList.mAdapter.getListItems().add(fInfo);
                            fList.mAllFiles.add(fInfo);
                            // Only the visible list is re-sorted; mAllFiles just gets the new
                            // entry appended.
                            fList.mSorter.sort(fList.mAdapter.getListItems());
                            fList.mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    
    public void deleteFileFromList(String path) {
        for (int i = 0; i < sFileLists.size(); i++) {
            FileList fList = sFileLists.get(i);
            if (fList != null) {
                // An explicit Iterator is used so the entry can be removed while iterating without
                // a ConcurrentModificationException.
                for (Iterator<FileInfo> iterator = fList.mAdapter.getListItems().iterator(); iterator
                        .hasNext();) {
                    FileInfo fInfo = iterator.next();
                    if (fInfo.getPath().equals(path)) {
                        iterator.remove();
                        fList.mAllFiles.remove(fInfo);
                        fList.mAdapter.notifyDataSetChanged();
                        // Only the first entry whose path matches is removed from each panel.
                        break;
                    }
                }
            }
        }
    }
    
    class FileListerAdapter extends FragmentPagerAdapter {
        /**
         * Starts at the number of home directories (2) and can be changed later through setCount.
         */
        private int mCount = mHomeDirectories.length;
        
        public FileListerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            String directory = "/";
            // A position past the home directory array falls back to "/".
            if (position < mHomeDirectories.length) {
                directory = mHomeDirectories[position];
            }
            return FileListFragment.newInstance(directory, position);
        }
        
        @Override
        public int getCount() {
            return mCount;
        }
        
        public void setCount(int count) {
            // Only 1 or 2 are accepted; any other count is ignored. After a change the pager jumps
            // to the last page, so setCount(2) shows index 1.
            if (count > 0 && count <= 2) {
                mCount = count;
                notifyDataSetChanged();
                mPager.setCurrentItem(mCount - 1);
            }
        }
    }
    
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The positive button runs the FileAction stored in its tag, using the panel current
            // at click time as the destination; the negative button only hides the bar.
            if (v == mPositiveButton) {
                final Object tag = v.getTag();
                if (tag != null && tag instanceof FileAction) {
                    FileAction action = (FileAction) tag;
                    hideActionButtons();
                    // If no FileList is registered for the current page, the bar is hidden and
                    // nothing else happens.
                    final FileList fileList = getFileList(getCurrentItem());
                    if (fileList != null) {
                        if (action == FileAction.Copy) {
                            final File src = sActionFile.getFile();
                            File dest = new File(fileList.mPath, sActionFile.getFilename());
                            // The destination is the source name inside the current panel's
                            // folder, passed through FileUtils.getCopyName with "Copy" before use.
                            dest = FileUtils.getCopyName(dest.getAbsolutePath(), "Copy"); // Get copy name automatically
                            final CopyFile copyFile = new CopyFile(RootBrowser.this, src, dest);
                            copyFile.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
                                @Override
                                public void OnCopiedFile(boolean success, File dtFile) {
                                    if (success) {
                                        fileList.addFileToList(dtFile.getAbsolutePath());
                                    }
                                }
                            });
                            copyFile.copy();
                        } else if (action == FileAction.Move) {
                            final File srFile = sActionFile.getFile();
                            final File dtFile = new File(fileList.mPath, sActionFile.getFilename());
                            final MoveFile moveFile = new MoveFile(RootBrowser.this, srFile, dtFile);
                            moveFile.setOnMovedListener(new MoveFile.OnMovedListener() {
                                @Override
                                public void OnMoved(MoveFile movedFile, boolean success, File srFile,
                                        File dtFile) {
                                    if (success) {
                                        // When the move overwrote an existing file, the
                                        // destination already lists it, so only a new file is
                                        // added.
                                        if (!movedFile.isOverwrite()) { // Add file
                                            fileList.addFileToList(dtFile.getAbsolutePath());
                                        }
                                        if (mFromList != null) {
                                            mFromList.deleteFileFromList(srFile.getAbsolutePath());
                                        }
                                        // The source path is also removed from the destination
                                        // panel when it differs from mFromList, which matters when
                                        // both panels show the same folder.
                                        if (mFromList != fileList) {
                                            fileList.deleteFileFromList(srFile.getAbsolutePath()); // Delete file
                                        }
                                    }
                                }
                            });
                            // An existing target triggers the overwrite prompt instead of moving
                            // straight away; isOverwrite in the callback reflects that choice.
                            if (dtFile.exists()) {
                                moveFile.askOverwrite();
                            } else {
                                moveFile.move();
                            }
                        } else if (action == FileAction.Extract) {
                            // Extracts into a folder named after the archive without its
                            // extension, created under the current panel's path.
                            final File dest = new File(fileList.mPath, FileUtils
                                    .getNameWithNoExtension(sActionFile.getFilename()));
                            // Extract the file based upon it's FileType
                            if (sActionFile.getFileType() == FileType.FileTypes.ZIP
                                    || sActionFile.getFileType() == FileType.FileTypes.APK) {
                                final ExtractZip extractThread = new ExtractZip(fileList,
                                        sActionFile.getFile(), dest);
                                extractThread.execute();
                            } else if (sActionFile.getFileType() == FileType.FileTypes.TAR) {
                                final ExtractTar extractThread = new ExtractTar(fileList,
                                        sActionFile.getFile(), dest);
                                extractThread.execute();
                            } else if (sActionFile.getFileType() == FileType.FileTypes.RAR) {
                                final ExtractRar extractThread = new ExtractRar(fileList,
                                        sActionFile.getFile(), dest);
                                extractThread.execute();
                            }
                        } else if (action == FileAction.Create_Shortcut) {
                            // The shortcut keeps the source's filename and is placed in the
                            // current panel's folder.
                            final File dest = new File(fileList.mPath, sActionFile.getFilename());
                            final Shortcut shortcut = new Shortcut(fileList, sActionFile.getFile(),
                                    dest);
                            shortcut.create();
                        } else if (action == FileAction.Copy_Multiple) {
                            // Get an array of files to copy from a list of FileInfo's
                            File[] files = new File[sSelFiles.size()];
                            // Converts the selected FileInfo entries to a File array in selection
                            // order for CopyFile.
                            for (int i = 0; i < sSelFiles.size(); i++) {
                                files[i] = sSelFiles.get(i).getFile();
                            }
                            // The destination here is the folder itself rather than a target file,
                            // so CopyFile picks each file's name; each successful copy reports its
                            // own dtFile.
                            final CopyFile copyFile = new CopyFile(RootBrowser.this, files, new File(
                                    fileList.mPath));
                            copyFile.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
                                @Override
                                public void OnCopiedFile(boolean success, File dtFile) {
                                    if (success) {
                                        fileList.addFileToList(dtFile.getAbsolutePath());
                                    }
                                }
                            });
                            copyFile.copy();
                        } else if (action == FileAction.Move_Multiple) {
                            // Unlike the single Move, there is no overwrite check here, and the
                            // whole selection is handed to MoveFile at once.
                            final File dtFile = new File(fileList.mPath);
                            final MoveFile moveFile = new MoveFile(RootBrowser.this, sSelFiles, dtFile);
                            moveFile.setOnMovedListener(new MoveFile.OnMovedListener() {
                                @Override
                                public void OnMoved(MoveFile movedFile, boolean success, File srFile,
                                        File dtFile) {
                                    if (success) {
                                        if (!movedFile.isOverwrite()) { // Add file
                                            fileList.addFileToList(dtFile.getAbsolutePath());
                                        }
                                        if (mFromList != null) {
                                            mFromList.deleteFileFromList(srFile.getAbsolutePath());
                                        }
                                        if (mFromList != fileList) {
                                            fileList.deleteFileFromList(srFile.getAbsolutePath()); // Delete file
                                        }
                                    }
                                }
                            });
                            moveFile.move();
                        }
                    }
                }
            } else if (v == mNegativeButton) {
                hideActionButtons();
            }
        }
    };
}
