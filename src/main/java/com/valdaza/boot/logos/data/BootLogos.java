/*
 * Shows a grid of boot logos for the current device and handles search, favorites, backup,
 * restore, installing from storage and a reboot menu. The constructor sets up fields and the grid,
 * makes the logo directory, then either asks the user to pick a device or starts loading. A
 * background thread reads the manifest into mBootLogos and posts mLoadList, which copies that list
 * into the adapter. Search, favorites and clearFilter each rebuild the adapter's list from
 * mBootLogos. Favorites are kept as one semicolon-joined string of titles under KEY_FAVS. The host
 * Activity must forward onCreateOptionsMenu, onOptionsItemSelected and onBackPressed.
 */
package com.valdaza.boot.logos.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.boot.logos.activities.BootLogoInstallerActivity;
import com.valdaza.boot.logos.adapter.IconGridAdapter;
import com.valdaza.boot.logos.util.BootLogoManifestReader;
import com.valdaza.boot.logos.util.BootLogoUtils;
import com.valdaza.dialogs.DialogTheme;
import com.valdaza.dialogs.ListDialog;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.rebooter.RebootHelper;
import com.valdaza.roothelper.Rebooter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BootLogos extends BaseListView {
	
	/**
	 * Holds the most recently constructed instance; initializeVariables sets it, and getBootLogos
	 * hands it out.
	 */
	private static BootLogos bootLogos;
	
	public static BootLogos getBootLogos() {
	    return bootLogos;
	}
	
	public interface OnExitListener {
		public void onExit();
	}
	
	public static final String KEY_FAVS = "bl_favs";
	/**
	 * The choices offered by RebootHelper when the rebooter menu item is picked.
	 */
	public static final Rebooter.RebootOption[] REBOOT_OPTIONS =
	new Rebooter.RebootOption[]
	{
	    Rebooter.RebootOption.Reboot,
	    Rebooter.RebootOption.Hot_Reboot,
	    Rebooter.RebootOption.Special_Reboot_Recovery
	};
	
	/**
	 * Item ids given to menu.add in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_FAVORITES = 1;
	private static final int MENU_SEARCH = 2;
	private static final int MENU_BACKUP = 3;
	private static final int MENU_RESTORE = 4;
	private static final int MENU_INSTALL_FROM_SD = 5;
	private static final int MENU_REBOOTER = 6;
	
	private Dialog mFilePickerDialog;
	
	public IconGridAdapter mAdapter;
	
	/**
	 * Set in onCreateOptionsMenu, so it is null until the menu exists; toggleFavorites checks for
	 * that before changing its icon.
	 */
	private MenuItem mFavorites;
	
	private SharedPreferences mPrefs;
	
	/**
	 * The full list read from the manifest. The loader thread replaces it, and each filter reads
	 * from it but never changes it.
	 */
	private List<HashMap<String, String>> mBootLogos;
	
	private BootLogoUtils.SupportedDevice mDevice;
	
	/**
	 * Created on the constructing thread without a Looper argument, so posted runnables run on
	 * that thread's Looper.
	 */
	private Handler mHandler;
	
	private OnExitListener mOnExitListener;
	
	private boolean mIsViewingFavorites;
	
	private Runnable mLoadList = new Runnable() {
		
		@Override
		public void run() {
			
			// The adapter gets a copy, so later clear() calls on the adapter's items leave
			// mBootLogos whole. addAll needs the reader's result to be non-null.
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			list.addAll(mBootLogos);
			
			// Setup the GridView adapter
			mAdapter.setListItems(list);
			mGridView.setAdapter(mAdapter);
			
			// Hide progress and show list of items
			hideProgress();
			setListStyle(ListStyle.GridView);
			showEmptyList(list.isEmpty(), R.string.tv_no_boot_logos);
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// The chosen logo's map is passed whole to the installer activity as the "boot_logo"
			// extra.
			HashMap<String, String> bootLogo = mAdapter.getItem(position);
			
			Intent installer = new Intent(mContext, BootLogoInstallerActivity.class);
			installer.putExtra("boot_logo", bootLogo);
			mContext.startActivity(installer);
		}
	};
	
	private TextWatcher mSearchListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		    // Every change to the search text filters the grid again, so results follow each
		    // keystroke.
		    filterBootLogos(s.toString());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	public BootLogos(Activity activity) {
		// Attaches to the root view of the Activity's content.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public BootLogos(Context context, ViewGroup viewGroup) {
		super(context, viewGroup);
		// Fields must exist before loadLogos, which uses mDevice, mAdapter and mHandler.
		initializeVariables();
		setGridViewParams();
		createDirectories();
		loadLogos();
	}
		
	private void initializeVariables() {
		// Boot Logos object
		bootLogos = this;
		// Application preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Devices
		mDevice = BootLogoUtils.getSupportedDevice(mContext);
		// List of boot logos
		mBootLogos = new ArrayList<HashMap<String,String>>();
		// Setup the GridView adapter
		mAdapter = new IconGridAdapter(mContext);
		// Setup the handler
		mHandler = new Handler();
	}
	
	private void setGridViewParams() {
		mGridView.setSelector(R.drawable.list_selector_holo_dark);
		mGridView.setColumnWidth((int) MainUtil.convertDpToPixel(110, mContext));
		mGridView.setFastScrollEnabled(true);
		mGridView.setHorizontalSpacing(0);
		mGridView.setVerticalSpacing(0);
		mGridView.setOnItemClickListener(mOnItemClickListener);
	}
	
	/**
	 * Runs only when the directory is missing. The empty .nomedia file keeps media scanners out of
	 * the folder. A failure to create it is only printed.
	 */
	private void createDirectories() {
		// Boot Logo directory
		File bootLogoDir = new File(BootLogoUtils.BOOT_LOGO_DIRECTORY);
		if (!bootLogoDir.exists()) {
			bootLogoDir.mkdirs();
			try {
				new File(bootLogoDir, ".nomedia").createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadLogos() {
		// With no device detected, the user must choose one before anything loads.
		if (mDevice == null)
			confirmDevice();
		else
			loadBootLogos();
	}
	
	/**
	 * @return The device model supported by the database
	 */
	public String getDeviceName() {
		return (mDevice != null ? mDevice.getName() : null);
	}
	
	/**
	 * Set a custom {@link OnExitListener} that will be called if exit()
	 * is called. Should be set if the exit() call needs to perform extra
	 * actions other than just finishing the Activity that created the object.
	 * @param listener
	 */
	public void setOnExitListener(OnExitListener listener) {
		mOnExitListener = listener;
	}
	
	/**
	 * Calls the {@link OnExitListener} if one is set, otherwise calls
	 * finish() on the Activity used to create the object.
	 */
	public void exit() {
		
		if (mOnExitListener != null) {
			mOnExitListener.onExit();
		} else {
			if (mContext instanceof Activity) {
				((Activity)mContext).finish();
			}
		}
		
	}

	/**
	 * Call this method in the onBackPressed method of the Activity.
	 */
	public void onBackPressed() {
		// Back first leaves the favorites view; only a second press exits.
		if (mIsViewingFavorites) {
			toggleFavorites();
		} else {
			exit();
		}
	}
	
	/**
	 * Create Boot Logo options menu items. Call this method in
	 * the onCreateOptionsMenu of your Activity.
	 * @param menu The Activity's menu.
	 */
	public void onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, MENU_INSTALL_FROM_SD, 0, mContext.getString(R.string.m_install_from_sd))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// The icon follows the current view, so a rebuilt menu still matches it: a cancel icon
		// while favorites are shown, a heart otherwise.
		int iconId = mIsViewingFavorites ? R.drawable.ic_action_cancel_dark : R.drawable.ic_action_favorite_dark;
		
		menu.add(0, MENU_FAVORITES, 0, mContext.getString(R.string.favorites))
			.setIcon(iconId)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// Index 1 is the favorites item because the install item was added just before it.
		mFavorites = menu.getItem(1);
		
		MenuItem searchBar = menu.add(0, MENU_SEARCH, 0,
				mContext.getString(com.valdaza.dxd2.logo.replacer.R.string.tb_search));
		searchBar.setIcon(R.drawable.ic_action_search_dark)
			.setActionView(R.layout.collapsible_edittext)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
				| MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The collapsible_edittext layout's root must be an EditText, or this cast fails.
		final EditText searchText = (EditText) searchBar.getActionView();
		searchText.addTextChangedListener(mSearchListener);
		
		searchBar.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchText.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open once the search field has focus.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the text fires onTextChanged with an empty query. Every title contains
				// "", so the full list (or, in the favorites view, every favorite) comes back.
				searchText.setText("");
				return true;
			}
		});
		
		menu.add(0, MENU_BACKUP, 0, mContext.getString(R.string.db_backup))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_RESTORE, 0, mContext.getString(R.string.db_restore))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
        menu.add(0, MENU_REBOOTER, 0, mContext.getString(com.valdaza.dxd2.logo.replacer.R.string.title_rebooter))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}
	
	/**
	 * To be called inside the onOptionsItemSelected method of your Activity.
	 * @param item The MenuItem that was selected.
	 * @return true if the MenuItem was one of Boot Logo menu items. False otherwise.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected;
		
		// Unknown ids return false so the Activity can handle its own items.
		switch (item.getItemId()) {
		
		case MENU_FAVORITES:
			toggleFavorites();
			selected = true;
			break;
			
		case MENU_BACKUP:
			BootLogoInstaller.backupCurrentBootLogo(mContext);
			selected = true;
			break;
		
		case MENU_RESTORE:
			BootLogoInstaller.restoreBootLogoBackup(mContext);
			selected = true;
			break;
			
		case MENU_INSTALL_FROM_SD:
			installFromSD();
			selected = true;
			break;
		
		case MENU_REBOOTER:
		    new RebootHelper(mContext).showOptions(REBOOT_OPTIONS);
		    selected = true;
		    break;
		    
		default:
			selected = false;
			break;
		}
		
		return selected;
	}
	
	private void loadBootLogos() {
		
		// Reached from the device dialog and loadLogos. Without a device there is no manifest URL,
		// so the view exits.
		if (mDevice == null) {
			exit();
		} else {
			hideList();
			showProgress();
			
			// Reading the manifest is kept off the calling thread. The grid stays hidden behind
			// the progress view until mLoadList runs.
			new Thread() {
				public void run() {
					// Prepare a Looper for this background thread
					Looper.prepare();
					
					mBootLogos = BootLogoManifestReader
							.getBootLogos(BootLogoUtils.getManifestURL(mDevice));
					
					// View and adapter work is handed back to mHandler's thread rather than done
					// here.
					mHandler.post(mLoadList);
				};
			}.start();
		}
	}
	
	private void confirmDevice() {
		// Names are built in enum order, so the dialog's "which" index maps straight back into
		// devices.
		final BootLogoUtils.SupportedDevice[] devices = BootLogoUtils.SupportedDevice.values();
		String[] deviceNames = new String[devices.length];
		for (int i = 0; i < deviceNames.length; i ++) {
			deviceNames[i] = devices[i].getName();
		}
		
		ListDialog builder = new ListDialog(mContext, DialogTheme.DEFAULT_THEME);
		// The dialog can't be cancelled, so the user must pick a device or press the button that
		// exits.
		builder.setCancelable(false)
			.setCanceledOnTouchOutside(false)
			.setIcon(R.drawable.ic_launcher_boot_logo_changer)
			.setTitle(R.string.dt_confirm_device)
			.setMessage(R.string.dm_confirm_device)
			.setSingleChoiceItems(deviceNames, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mDevice = devices[which];
					
					SharedPreferences.Editor editor = mPrefs.edit();
					// Records the chosen device's build name under "boot_logo_confirmed_device".
					editor.putString("boot_logo_confirmed_device", mDevice.getBuildDevice());
					editor.commit();
					
					loadBootLogos();
				}
			}).setPositiveButton(com.valdaza.dxd2.logo.replacer.R.string.db_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					exit();
				}
			}).show();
	}
	
	/**
	 * Filter the List of BootLogos by the specified query.
	 * This method is about as case-insensitive as it gets. 
	 * @param query A query used to filter the list of boot logos.
	 */
	public void filterBootLogos(final String query) {
		// Rebuilds the adapter's list from mBootLogos each time, keeping to the favorites while
		// they are shown. Every logo map must have a non-null "title", or toLowerCase throws.
		mAdapter.getListItems().clear();
		
		// The query and each title are lowercased, so "Nexus" matches "NEXUS logo".
		final String finalQuery = query.toLowerCase();
		
		for (HashMap<String, String> hashMap : mBootLogos) {
			final String title = hashMap.get("title")
					.toLowerCase();
			
			if (title.contains(finalQuery) && (!mIsViewingFavorites || isFavorite(hashMap))) {
				mAdapter.getListItems().add(hashMap);
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	public String[] getFavorites() {
		// An empty preference splits to a single "" entry, and "A;B" gives {"A", "B"}.
		// String.split drops trailing empty strings, so "A;" gives {"A"}.
		return mPrefs.getString(KEY_FAVS, "").split(";");
	}
	
	public void removeFromFavorites(HashMap<String, String> bootLogo) {
		String title = bootLogo.get("title");
		String allFavs = mPrefs.getString(KEY_FAVS, "");
		// Rebuilds the string without the title. For example, "A;B;C" minus B becomes "A;C;", and
		// every kept entry gets a trailing semicolon.
		String[] favs = allFavs.split(";");
		
		StringBuilder stringBuilder = new StringBuilder();
		
		for (String fav : favs) {
			if (!fav.equals(title)) {
				stringBuilder.append(fav + ";");
			}
		}
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(KEY_FAVS, stringBuilder.toString());
		editor.commit();
		
		if (mIsViewingFavorites) {
			// Only the shown favorites list loses the item; mBootLogos keeps it.
			mAdapter.getListItems().remove(bootLogo);
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	public void saveToFavorites(HashMap<String, String> bootLogo) {
		final String title = bootLogo.get("title");
		String favs = mPrefs.getString(KEY_FAVS, "");
		String[] allFavs = getFavorites();
		
		// A title already saved is not added twice.
		for (String fav : allFavs) {
			if (fav.equals(title))
				return;
		}
		
		// "" plus "A" gives "A", and "A" plus "B" gives "A;B". After a removal left "A;", adding B
		// gives "A;;B", which splits with an empty middle entry.
		if (favs.length() > 0)
			favs += ";";
		
		favs += title;
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(KEY_FAVS, favs);
		editor.commit();
		
		mAdapter.notifyDataSetChanged();
	}
	
	public boolean isFavorite(HashMap<String, String> bootLogo) {
		boolean isFavorite = false;
		String[] favs = getFavorites();
		
		for (String fav : favs) {
			if (fav.equals(bootLogo.get("title"))) {
				isFavorite = true;
				break;
			}
		}
		
		return isFavorite;
	}
	
	public boolean hasFavorites() {
		boolean hasFavorites = false;
		// An empty preference still yields one "" entry, so only a non-blank entry counts as a
		// favorite.
		String[] saved = getFavorites();
		
		for (String fav : saved) {
			if (!fav.trim().equals("")) {
				hasFavorites = true;
				break;
			}
		}
		
		return hasFavorites;
	}
	
	private void toggleFavorites() {
		
		// Leaving favorites restores the full list. Entering them needs at least one saved title;
		// otherwise a toast shows and the view stays as it is.
		if (mIsViewingFavorites) {
			clearFilter();
			if (mFavorites != null)
				mFavorites.setIcon(R.drawable.ic_action_favorite_dark);
		} else {
			if (hasFavorites()) {
				filterFavorites();
				if (mFavorites != null)
					mFavorites.setIcon(R.drawable.ic_action_cancel_dark);
			} else {
				Toast.makeText(mContext, R.string.tst_no_favorites,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Remove the filter (if any) currently being used to filter the list of items.
	 */
	public void clearFilter() {
		// Resets the favorites flag as well, so a later search runs over every logo again.
		mIsViewingFavorites = false;
		mAdapter.getListItems().clear();
		mAdapter.getListItems().addAll(mBootLogos);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Filter the list to only show Boot Logos added to Favorites. If no
	 * items were marked as favorite, the list may appear blank.
	 */
	public void filterFavorites() {
		
		// The flag also makes filterBootLogos keep to favorites while searching.
		mIsViewingFavorites = true;
		
		mAdapter.getListItems().clear();
		
		for (HashMap<String, String> bootLogo : mBootLogos) {
			if (isFavorite(bootLogo)) {
				mAdapter.getListItems().add(bootLogo);
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	public void installFromSD() {
		// The warning shows until the user ticks "never show again".
		boolean show = mPrefs.getBoolean("show_boot_logo_installer_warning", true);
		
		if (show) {
			SimpleDialog simpleDialog = new SimpleDialog(mContext, DialogTheme.DEFAULT_THEME);
			simpleDialog.setCanceledOnTouchOutside(false)
				.setCancelable(true)
				.setTitle(R.string.dt_warning)
				.setMessage(R.string.dm_install_from_sdcard)
				.setCheckBox(com.valdaza.dxd2.logo.replacer.R.string.cb_never_show_again, false,
						new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						SharedPreferences.Editor editor = mPrefs.edit();
						// A ticked box stores false, so the warning is skipped next time;
						// unticking it stores true again.
						editor.putBoolean("show_boot_logo_installer_warning", !isChecked);
						editor.commit();
					}
				}).setPositiveButton(com.valdaza.dxd2.logo.replacer.R.string.db_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(com.valdaza.dxd2.logo.replacer.R.string.db_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						pickAndInstall();
					}
				}).show();
		} else {
			pickAndInstall();
		}
	}
	
	public void pickAndInstall() {
		FileDialogs fileDialogs = new FileDialogs(mContext);
		// Both listeners use mFilePickerDialog. It is assigned below, before the dialog is shown,
		// so it is set by the time any click arrives.
		fileDialogs.setOnFileListExitListener(new OnFileListExitListener() {
			
			@Override
			public void onFileListExit() {
				mFilePickerDialog.dismiss();
			}
		});
		fileDialogs.setOnFileClickListener(new OnFileClickListener() {
		    
			@Override
			public void onFileClicked(View view, FileInfo fileInfo) {
				// Only names ending in lowercase ".img" are installed, after which the picker
				// closes; any other file shows a toast and leaves the picker open.
				if (fileInfo.getFilename().endsWith(".img")) {
					BootLogoInstaller.installBootLogo(mContext, fileInfo.getPath());
					mFilePickerDialog.dismiss();
				} else {
					Toast.makeText(mContext, "This is not a valid img file",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		mFilePickerDialog = fileDialogs.getDialog(FileDialogs.D_PICK_FILE);
		mFilePickerDialog.show();
	}
	
}
