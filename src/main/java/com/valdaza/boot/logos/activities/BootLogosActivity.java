/*
 * Shows the bl_main layout and hands the options menu, menu item clicks and the back key to one
 * BootLogos that onCreate builds. The platform calls onCreate before any of those callbacks, so
 * mBootLogos is always set when they run.
 */
package com.valdaza.boot.logos.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.boot.logos.data.BootLogos;

/**
 * The boot logo changer's start: hosts BootLogos and hands it the menu and the back key.
 */
public class BootLogosActivity extends SherlockActivity {

	private BootLogos mBootLogos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bl_main);
		mBootLogos = new BootLogos(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mBootLogos.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that BootLogos does not claim fall through to the default handling.
		return mBootLogos.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the back key does only what BootLogos.onBackPressed does.
		mBootLogos.onBackPressed();
	}
}
