/*
 * Opens the RebootHelper options dialog as soon as the activity is created, and finishes on either
 * listener callback whatever the reboot result.
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.os.Bundle;

import com.valdaza.roothelper.Rebooter;

public class RebooterActivity extends Activity {

	private RebootHelper mRebooter;

	private RebootHelper.OnRebootOptionSelectedListener mOnRebootOptionSelectedListener = new RebootHelper.OnRebootOptionSelectedListener() {

		@Override
		public void OnOptionSelected(Rebooter.RebootOption rebootOption, boolean success) {
			finish();
		}

		@Override
		public void OnCancelled() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRebooter = new RebootHelper(this);
		// Set before showOptions, because the listener is read when the dialog is built.
		mRebooter.setOnRebootOptionSelectedListener(mOnRebootOptionSelectedListener);
		mRebooter.showOptions();
	}
}
