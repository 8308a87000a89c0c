/*
 * Shows the root browser's settings screen from an XML resource, and offers two dialogs from it.
 * The first is a folder-only file list dialog for choosing each panel's home folder. The second is
 * a multi-choice dialog for choosing which archive kinds (zip, tar, rar) to explore. onCreate
 * loads the two stored folders into fields, wires click listeners on three preference entries, and
 * shows each folder as its entry's summary. Choices are written through the Prefs helper. While
 * the activity lives, it listens to the default shared preferences and raises two static reload
 * flags on changes.
 */
package com.valdaza.file.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valdaza.apps.R;
import com.valdaza.dialogs.ListDialog;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.Prefs;

public class RootBrowserPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Static flags raised by onSharedPreferenceChanged; this class only ever sets them to true and
	 * never clears them.
	 */
	public static boolean sReloadPreferences = false;
	public static boolean sReloadFiles = false;
	
	private Prefs mPrefs;
	
	private PreferenceScreen mFirstPanelPref;
	private PreferenceScreen mSecondPanelPref;
	private PreferenceScreen mExploreArchivesPref;
	
	/**
	 * Home folders for panel one and two, loaded by loadPreferences and replaced when a folder is
	 * selected in the picker; they also seed the picker's start folder.
	 */
	private String mFirstPanelDir;
	private String mSecondPanelDir;
	
	/**
	 * Working copies of the three archive switches, reloaded from Prefs every time the archives
	 * dialog opens, so toggles that are not saved are dropped.
	 */
	private boolean mExploreZips;
	private boolean mExploreTars;
	private boolean mExploreRars;
	
	/**
	 * These keys must match the entry keys declared in the preferences XML resource.
	 */
	private static final String KEY_FIRST_PANEL_DIR = "first_panel_dir";
	private static final String KEY_SECOND_PANEL_DIR = "second_panel_dir";
	private static final String KEY_EXPLORE_ARCHIVES = "fb_explore_archives";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the preference views are inflated with
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Holo);
		else
			setTheme(android.R.style.Theme_Black);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.root_browser_preferences);
		mPrefs = new Prefs(this);
		
		// Must run before the setSummary calls below, otherwise the summaries would be set from
		// null fields.
		loadPreferences();
		
		PreferenceScreen prefScreen = getPreferenceScreen();
		// The casts require these entries to be declared as PreferenceScreen in the XML; a missing
		// key yields null and the listener wiring below throws.
		mFirstPanelPref = (PreferenceScreen) prefScreen.findPreference(KEY_FIRST_PANEL_DIR);
		mSecondPanelPref = (PreferenceScreen) prefScreen.findPreference(KEY_SECOND_PANEL_DIR);
		mExploreArchivesPref = (PreferenceScreen) prefScreen.findPreference(KEY_EXPLORE_ARCHIVES);
		
		mExploreArchivesPref.setOnPreferenceClickListener(mOnExploreArchivesClicked);
		mFirstPanelPref.setOnPreferenceClickListener(mPickHomeDirectoryClicked);
		mSecondPanelPref.setOnPreferenceClickListener(mPickHomeDirectoryClicked);
		
		mFirstPanelPref.setSummary(mFirstPanelDir);
		mSecondPanelPref.setSummary(mSecondPanelDir);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any change to the default shared preferences from now on, until onDestroy(), sets the
		// static reload flags.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Shared by both panel entries: the clicked preference decides which folder seeds the picker
	 * and which key and field receive the result.
	 */
	private Preference.OnPreferenceClickListener mPickHomeDirectoryClicked = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(final Preference preference) {
			final Dialog dialog = new Dialog(RootBrowserPrefs.this, MainUtil.getDialogTheme());
			dialog.setContentView(R.layout.fb_dialog_pick_folder);
			dialog.setTitle(getString(R.string.dt_folder_picker));
			// Because the dialog is not cancelable, the back key is routed to the file list
			// through the key listener set further down.
			dialog.setCancelable(false);
			
			ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
			
			final FileList fileList = new FileList(RootBrowserPrefs.this, root);
			FileListPrefBuilder prefs = new FileListPrefBuilder(fileList);
			
			String dir;
			if (preference == mFirstPanelPref) 
				dir = mFirstPanelDir;
			else 
				dir = mSecondPanelDir;
			
			prefs.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
			prefs.setShowHiddenFiles(true);
			prefs.setAddParentFolder(true);
			prefs.setShowStorageBar(false);
			prefs.setExploreFiles(false);
			prefs.setOnBackPressedBehavior("exit_on_second_attempt");
			prefs.setNavigationBarBrowsing(true);
			prefs.setActionToolbarItems(new FileListToolbar.ToolbarItem[] {FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR, 
															FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD, 
															FileListToolbar.ToolbarItem.JUMP_TO_DIR, FileListToolbar.ToolbarItem.BOOKMARKS, FileListToolbar.ToolbarItem.EXIT});
			prefs.build();
			
			fileList.setOnFileListExitListener(new OnFileListExitListener() {
				
				@Override
				public void onFileListExit() {
					dialog.dismiss();
				}
			});
			
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumed = true;
					// Reacts only to the release of a back press that was not canceled, so one
					// press calls onBackPressed once; other keys and the down event fall through
					// to the dialog's default handling.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						fileList.onBackPressed();
					} else {
						consumed = false;
					}
					return consumed;
				}
			});
			
			// Set before listFiles so the very first listing already holds folders only.
			fileList.mFileLister.setOnlyListDirs(true);
			fileList.listFiles(dir);
			// Uses the toolbar items that build() stored on the file list from
			// setActionToolbarItems.
			fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
			
			final Button positiveBtn = (Button) dialog.findViewById(R.id.positive_dialog_button);
			final Button neutralBtn = (Button) dialog.findViewById(R.id.neutral_dialog_button);
			final Button negativeBtn = (Button) dialog.findViewById(R.id.negative_dialog_button);
			
			View.OnClickListener onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (positiveBtn == v) {
						// The folder currently shown in the list is what gets saved, not a tapped
						// row.
						String path = fileList.mPath;
						
						String key;
						if (preference == mFirstPanelPref) {
							// Same keys that loadPreferences reads, so the choice is picked up on
							// the next onCreate.
							key = "fb_home_directory_p1";
							mFirstPanelDir = path;
						} else {
							key = "fb_home_directory_p2";
							mSecondPanelDir = path;
						}
						
						mPrefs.setString(key, path);
						preference.setSummary(path);
					}
					dialog.dismiss();
				}
			};
			
			neutralBtn.setVisibility(View.GONE);
			positiveBtn.setText(getString(R.string.db_select));
			negativeBtn.setText(getString(R.string.db_cancel));
			
			positiveBtn.setOnClickListener(onClickListener);
			negativeBtn.setOnClickListener(onClickListener);
			
			dialog.show();
			
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener mOnExploreArchivesClicked = new Preference.OnPreferenceClickListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean onPreferenceClick(Preference preference) {
			mExploreZips = mPrefs.getBoolean("fb_explore_zip_files", true);
			mExploreTars = mPrefs.getBoolean("fb_explore_tar_files", true);
			mExploreRars = mPrefs.getBoolean("fb_explore_rar_files", true);
			
			int themeId = MainUtil.getDialogTheme();
			String[] items = getResources().getStringArray(R.array.fb_explore_archives);
			// Order must match the string array and the switch indexes 0, 1, 2 below: zip, tar,
			// rar.
			boolean[] checkedItems = {mExploreZips, mExploreTars, mExploreRars};
			
			ListDialog listDialog = new ListDialog(RootBrowserPrefs.this, themeId)
				.setTitle(R.string.fb_pt_explore_archives)
				.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						switch (which) {
							case 0 : 
								mExploreZips = isChecked; 
								break;
							case 1 : 
								mExploreTars = isChecked;
								break;
							case 2 : 
								mExploreRars = isChecked;
								break;
						}
					}
				})
				.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mPrefs.setBoolean("fb_explore_zip_files", mExploreZips);
						mPrefs.setBoolean("fb_explore_tar_files", mExploreTars);
						mPrefs.setBoolean("fb_explore_rar_files", mExploreRars);
					}
				});
			
			listDialog.show();
			return true;
		}
	};
	
	private void loadPreferences() {
		// Defaults apply when nothing is stored: "/" for panel one and the Constants value for
		// panel two.
		mFirstPanelDir = mPrefs.getString("fb_home_directory_p1", "/");
		mSecondPanelDir = mPrefs.getString("fb_home_directory_p2", Constants.DEFAULT_HOME_DIRECTORY_PANEL2);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any changed key asks for a preference reload, while only the five display keys below
		// also ask for the file lists to be reloaded.
		sReloadPreferences = true;
		if (key.equals("fb_date_format") || key.equals("fb_time_format") 
				|| key.equals("fb_show_hidden_files") || key.equals("fb_add_parent_folder")
				|| key.equals("fb_show_navigation_bar"))
		sReloadFiles = true;
	}
	
}
