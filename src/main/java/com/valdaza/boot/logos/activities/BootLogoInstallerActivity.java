/*
 * Reads one boot logo, held as a map of strings, from the starting intent, titles the action bar
 * from its title and author entries, and passes the map to a BootLogoInstaller. The options menu
 * is built by the installer, and item selections go to it first. If the extra cannot be read, the
 * activity logs the error, shows a toast and finishes before the installer is created.
 */
package com.valdaza.boot.logos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.boot.logos.data.BootLogoInstaller;

import java.util.HashMap;

public class BootLogoInstallerActivity extends SherlockActivity {

	private BootLogoInstaller mInstaller;
	private static final String TAG = "BootLogoInstallerActivity";
	/**
	 * Intent extra key whose value must be a serialized HashMap of String to String.
	 */
	public static final String EXTRA_BOOT_LOGO = "boot_logo";

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bl_preview);
		HashMap<String, String> bootLogo;
		try {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			// Only the HashMap part of the cast is checked at runtime; the String key and value
			// types are not. Missing extras surface here as a NullPointerException.
			bootLogo = (HashMap<String, String>)extras.getSerializable(EXTRA_BOOT_LOGO);
		} catch (ClassCastException e) {
			exitWithError(e.getLocalizedMessage());
			// Returning stops onCreate, so the action bar and mInstaller are never set up for this
			// instance.
			return;
		} catch (NullPointerException e) {
			exitWithError(e.getLocalizedMessage());
			return;
		} catch (Exception e) {
			exitWithError(e.getLocalizedMessage());
			return;
		}
		String title = bootLogo.get("title");
		String author = bootLogo.get("author");
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
		// The subtitle reads "By: null" if the map has no author entry.
		actionBar.setSubtitle("By: " + author);
		
		mInstaller = new BootLogoInstaller(this);
		
		mInstaller.setBootLogo(bootLogo);
	}
	
	private void exitWithError(String error) {
		Log.d(TAG, "Failed starting boot logo installer: " + error);
		Toast.makeText(getApplicationContext(), "Failed initializing the boot logo installer.\nError:" + error, Toast.LENGTH_LONG).show();
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mInstaller.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The installer gets first claim on every item; if it handles the item, the home check and
		// super are skipped.
		if (mInstaller.onOptionsItemSelected(item)) {
			return true;
		}
		// The up button closes this screen, and the call still falls through to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
