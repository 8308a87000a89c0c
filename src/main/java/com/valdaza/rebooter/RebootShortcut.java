/*
 * Serves two launcher entry points for power actions. For ACTION_CREATE_SHORTCUT it shows a dialog
 * where the user picks a label and a name. It then broadcasts INSTALL_SHORTCUT with an intent that
 * relaunches this activity with EXECUTE_SHORTCUT and the label as EXTRA_REBOOT_OPTION. For
 * EXECUTE_SHORTCUT it matches that label against the current strings and either runs the matching
 * Rebooter option or opens the RebootHelper options dialog. Every path ends in finish().
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdaza.apps.R;
import com.valdaza.dialogs.DialogTheme;
import com.valdaza.roothelper.Rebooter;
import com.valdaza.roothelper.Rebooter.RebootOption;

public class RebootShortcut extends Activity {
	
	private static final String TAG = RebootShortcut.class.getSimpleName();
	
	/**
	 * Action set on the shortcut's inner intent; onCreate dispatches on it.
	 */
	public static final String EXECUTE_SHORTCUT = "com.valdaza.rebooter.EXECUTE_SHORTCUT";
	public static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	public static final String EXTRA_REBOOT_OPTION = "reboot_option";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Below Honeycomb no theme is set here and the activity keeps its default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(R.style.Theme_Translucent_NoTitleBar_Holo);
		}
		
		super.onCreate(savedInstanceState);
		Intent startingIntent = getIntent();
		String action = startingIntent.getAction();
		
		// A missing action, an unknown action, or EXECUTE_SHORTCUT without extras or without the
		// option string all finish at once with no UI.
		if (action == null) {
			finish();
		} else if (action.equals(Intent.ACTION_CREATE_SHORTCUT)) {
			showRebootShortcutDialog();
		} else if (action.equals(EXECUTE_SHORTCUT)) {
			Bundle b = startingIntent.getExtras();
			if (b != null) {
				String option = b.getString(EXTRA_REBOOT_OPTION);
				if (option != null) {
					handleShortcut(option);
				} else {
					finish();
				}
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
	
	private void showRebootOptions() {
		RebootHelper rebooter = new RebootHelper(RebootShortcut.this);
		rebooter.setOnRebootOptionSelectedListener(new RebootHelper.OnRebootOptionSelectedListener() {

			@Override
			public void OnOptionSelected(RebootOption rebootOption, boolean success) {
				finish();
			}

			@Override
			public void OnCancelled() {
				finish();
			}
		});
		rebooter.showOptions();
	}
	
	/**
	 * The option is the display label stored when the shortcut was made, not an enum name, so it
	 * is matched against getString at run time. The title label opens the full options dialog,
	 * whose listener finishes the activity. A label that matches nothing, such as one saved under
	 * another locale, runs nothing and just finishes.
	 */
	private void handleShortcut(String choice) {
		if (choice.equals(getString(R.string.title_rebooter))) {
			showRebootOptions();
		} else {
			if (choice.equals(getString(R.string.db_reboot))) {
				// The boolean from Rebooter.reboot is not checked on this path.
				Rebooter.reboot(RebootOption.Reboot);
			} else if (choice.equals(getString(R.string.db_fast_reboot))) {
				Rebooter.reboot(RebootOption.Hot_Reboot);
			} else if (choice.equals(getString(R.string.db_reboot_recovery))) {
				// The recovery label maps to Special_Reboot_Recovery, the same variant that
				// RebootHelper offers by default.
				Rebooter.reboot(RebootOption.Special_Reboot_Recovery);
			} else if (choice.equals(getString(R.string.db_reboot_bootloader))) {
				Rebooter.reboot(RebootOption.Reboot_Bootloader);
			} else if (choice.equals(getString(R.string.db_power_off))) {
				Rebooter.reboot(RebootOption.Shutdown);
			} else if (choice.equals(getString(R.string.db_restart_systemui))) {
				Rebooter.reboot(RebootOption.Restart_Statusbar);
			}
			finish();
		}
	}
	
	/**
	 * Returns false only if building or sending the broadcast throws; the caller does not use the
	 * result.
	 */
	private boolean createShortcut(String option, String shortcutName) {
		
		Intent shortcut = null;
		boolean success = true;
		
		try {
			Parcelable iconResource = Intent.ShortcutIconResource.
					fromContext(this, R.drawable.ic_launcher_rebooter);
			Intent execShortcutIntent = new Intent(RebootShortcut.this, RebootShortcut.class);
			execShortcutIntent.setAction(RebootShortcut.EXECUTE_SHORTCUT);
			// The label travels as a string extra and is read back in onCreate under the same key.
			execShortcutIntent.putExtra(RebootShortcut.EXTRA_REBOOT_OPTION, option);

			shortcut = new Intent();
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, execShortcutIntent);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			shortcut.setAction(RebootShortcut.INSTALL_SHORTCUT);
			sendBroadcast(shortcut);
			
		} catch (Exception e) {
			Log.e(TAG, "Failed creating reboot shortcut", e);
			success = false;
		}
		
		return success;
	}
	
	private void showRebootShortcutDialog() {
		final Dialog dialog = new Dialog(this, DialogTheme.DEFAULT_THEME);
		dialog.setContentView(R.layout.dialog_rebooter_shortcut);
		final Spinner spinCommands = (Spinner) dialog.findViewById(R.id.spin_reboot_commands);
		final EditText etShortcutName = (EditText) dialog.findViewById(R.id.et_shortcut_name);
		// Cancel is the layout's positive button and create is its negative button.
		final Button btnCancel = (Button) dialog.findViewById(R.id.positive_dialog_button);
		final Button btnCreate = (Button) dialog.findViewById(R.id.negative_dialog_button);
		
		// Index 0 is the title label, which opens the full options dialog instead of running one
		// action. The other labels each match one branch of handleShortcut.
		final String[] rebootOptions = {
				getString(R.string.title_rebooter),
				getString(R.string.db_reboot),
				getString(R.string.db_fast_reboot),
				getString(R.string.db_reboot_recovery),
				getString(R.string.db_reboot_bootloader),
				getString(R.string.db_power_off),
				getString(R.string.db_restart_systemui),
		};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rebootOptions);
		spinCommands.setAdapter(adapter);
		// Each selection overwrites the name field with the chosen label, so a custom name must be
		// typed after picking the option.
		spinCommands.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
				etShortcutName.setText(rebootOptions[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		btnCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int position = spinCommands.getSelectedItemPosition();
				// The option sent is the selected label, whatever name is typed. An empty name is
				// sent as it is.
				String option = rebootOptions[position];
				String shortcutName = etShortcutName.getText().toString();
				
				createShortcut(option, shortcutName);
				dialog.dismiss();
				
				// The activity finishes whatever createShortcut returns.
				finish();
			}
		});
		dialog.show();
	}
}
