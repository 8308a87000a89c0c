/*
 * Builds and shows dialogs that let the user pick a power action and run it through Rebooter. Each
 * option array becomes a list of maps, each holding a localized title under "title" and the
 * RebootOption under KEY_REBOOT_OPTION. Click handlers read the option back from that same list by
 * position. Instances keep a context, theme and listener and delegate to the static builders. The
 * promptReboot overloads either ask a yes/no question that performs a plain Reboot or, when given
 * an option array, show those options as a list. The listener gets OnOptionSelected with
 * Rebooter's result, or OnCancelled on back press or the cancel button.
 */
package com.valdaza.rebooter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.DialogTheme;
import com.valdaza.dialogs.ListDialog;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.roothelper.Rebooter;
import com.valdaza.roothelper.Rebooter.RebootOption;
import com.valdaza.roothelper.RootHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RebootHelper {

	/**
	 * Receives either the option that was run with Rebooter's boolean result, or a cancel from
	 * back press or a cancel button.
	 */
	public interface OnRebootOptionSelectedListener {
		void OnOptionSelected(RebootOption rebootOption, boolean success);

		void OnCancelled();
	}

	private static final String TAG = RebootHelper.class.getSimpleName();

	/**
	 * Map key for the RebootOption in each list item; the click handlers read the option back with
	 * this key.
	 */
	public static final String KEY_REBOOT_OPTION = "reboot_option";

	/**
	 * Options offered when no array is passed. Reboot_Recovery is absent, so recovery is offered
	 * through Special_Reboot_Recovery.
	 */
	public static final RebootOption[] DEFAULT_REBOOT_OPTIONS = new RebootOption[] {
			RebootOption.Reboot, RebootOption.Hot_Reboot,
			RebootOption.Special_Reboot_Recovery,
			RebootOption.Reboot_Bootloader, RebootOption.Shutdown,
			RebootOption.Restart_Statusbar };

	/**
	 * Theme passed to every dialog this instance shows.
	 */
	private int mDialogTheme;
	private Context mContext;
	/**
	 * May stay null; every callback site checks for null first.
	 */
	private OnRebootOptionSelectedListener mOnRebootOptionSelectedListener;

	public RebootHelper(Context context) {
		this(context, DialogTheme.DEFAULT_THEME);
	}

	/**
	 * The getRebootOptionsDialog click handler does not call RootHelper.init itself, unlike the
	 * promptReboot handlers, so showOptions relies on the call made here.
	 */
	public RebootHelper(Context context, int dialog_theme) {
		mContext = context;
		mDialogTheme = dialog_theme;
		// Init roothelper for Rebooter
		new RootHelper(context).init();
	}

	public void setOnRebootOptionSelectedListener(
			OnRebootOptionSelectedListener listener) {
		mOnRebootOptionSelectedListener = listener;
	}

	/**
	 * The listener is read at this call and captured by the dialog. Setting a new one after
	 * showing does not affect a dialog that is already open.
	 */
	public void showOptions() {
		getRebootOptionsDialog(mContext, mDialogTheme, mOnRebootOptionSelectedListener).show();
	}

	public void showOptions(RebootOption[] rebootOptions) {
		getRebootOptionsDialog(mContext, mDialogTheme, mOnRebootOptionSelectedListener, rebootOptions).show();
	}

	/**
	 * Builds the list dialog but does not show it. Touching outside does not close it, but back
	 * press cancels it and reports OnCancelled.
	 */
	public static final ListDialog getRebootOptionsDialog(final Context context,
			int dialog_theme, final OnRebootOptionSelectedListener listener, final RebootOption[] rebootOptions) {

		// Final so the click handler can map the clicked position back to the same item list the
		// dialog shows.
		final List<HashMap<String, Object>> listItems = getRebootOptions(context, rebootOptions);

		return new ListDialog(context, dialog_theme)
			.setCanceledOnTouchOutside(false)
			.setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null)
						listener.OnCancelled();
				}
			})
			.setIcon(R.drawable.ic_launcher_rebooter)
			.setTitle(R.string.title_rebooter)
			.setListItems(listItems, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Stays false if the item holds no RebootOption. In that case the error toast
					// still shows and no listener callback is made.
					boolean success = false;
					Object obj = listItems.get(which).get(KEY_REBOOT_OPTION);
					if (obj != null && obj instanceof RebootOption) {
						RebootOption rebootOption = (RebootOption) obj;
						Log.i(TAG, "Performing reboot option: " + rebootOption);
						// The result is passed to the listener unchanged and also decides whether
						// the error toast appears.
						success = Rebooter.reboot(rebootOption);
						if (listener != null)
							listener.OnOptionSelected(rebootOption, success);
					}
					if (!success) {
						Toast.makeText(context, R.string.tst_error_with_command, Toast.LENGTH_LONG).show();
					}
				}
			})
			.setPositiveButton(R.string.db_cancel, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel button sits in the positive slot. It dismisses the dialog and
					// reports OnCancelled directly, not through the cancel listener.
					dialog.dismiss();
					if (listener != null)
						listener.OnCancelled();
				}
			});
	}

	public static final ListDialog getRebootOptionsDialog(final Context context,
			int dialog_theme, final OnRebootOptionSelectedListener listener) {
		return getRebootOptionsDialog(context, dialog_theme, listener, DEFAULT_REBOOT_OPTIONS);
	}

	/**
	 * Maps an option to its label resource. Both recovery variants share one label, and any other
	 * value falls back to the reboot label. For example, Hot_Reboot gives R.string.db_fast_reboot.
	 * A null option throws NullPointerException at the switch.
	 */
	public static int getRebootOptionStringResourceId(RebootOption rebootOption) {
		int stringId = 0;
		switch (rebootOption) {
			case Reboot:
				stringId = R.string.db_reboot;
				break;
			case Hot_Reboot:
				stringId = R.string.db_fast_reboot;
				break;
			case Shutdown:
				stringId = R.string.db_power_off;
				break;
			case Reboot_Recovery:
			case Special_Reboot_Recovery:
				stringId = R.string.db_reboot_recovery;
				break;
			case Reboot_Bootloader:
				stringId = R.string.db_reboot_bootloader;
				break;
			case Restart_Statusbar:
				stringId = R.string.db_restart_systemui;
				break;
			default:
				stringId = R.string.db_reboot;
				break;
		}
		return stringId;
	}

	/**
	 * Get the default reboot options as list items for {@link #getRebootOptionsDialog(Context, int, OnRebootOptionSelectedListener)}.
	 * <br>Each item holds the option's title under "title" and the option itself under {@link #KEY_REBOOT_OPTION}.
	 * 
	 * @see #getRebootOptions(Context, RebootOption[])
	 */
	public static final List<HashMap<String, Object>> getDefaultRebootOptions(Context context) {
		return getRebootOptions(context, DEFAULT_REBOOT_OPTIONS);
	}

	/**
	 * Get the supplied reboot options as list items for {@link #getRebootOptionsDialog(Context, int, OnRebootOptionSelectedListener, RebootOption[])}.
	 * <br>Each item holds the option's title under "title" and the option itself under {@link #KEY_REBOOT_OPTION}.
	 *
	 * @see #getDefaultRebootOptions(Context)
	 */
	public static final List<HashMap<String, Object>> getRebootOptions(Context context, RebootOption[] rebootOptions) {

        // One map per option, in array order, so dialog position i matches rebootOptions[i].
        // Duplicates in the array produce duplicate rows, and an empty array produces an empty
        // list.
        List<HashMap<String, Object>> rebootOptionsMap = new ArrayList<HashMap<String, Object>>();
        for (RebootOption rebootOption : rebootOptions) {
            int stringId = getRebootOptionStringResourceId(rebootOption);
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Titles are resolved from the context now, so they follow the locale in effect when
            // the list is built.
            map.put("title", context.getString(stringId));
            map.put(KEY_REBOOT_OPTION, rebootOption);
            rebootOptionsMap.add(map);
        }

        return rebootOptionsMap;
	}

	/**
	 * The promptReboot overloads only fill in defaults: DialogTheme.DEFAULT_THEME, no checkbox, a
	 * null key and a null listener. Overloads that take an option array lead to the list variant;
	 * the rest lead to the yes/no variant.
	 */
	public static final void promptReboot(Context context) {
		promptReboot(context, DialogTheme.DEFAULT_THEME, false, null, null);
	}

    public static final void promptReboot(Context context, RebootOption[] rebootOptions) {
        promptReboot(context, DialogTheme.DEFAULT_THEME, false, null, null, rebootOptions);
    }

	public static final void promptReboot(Context context,
			OnRebootOptionSelectedListener listener) {
		promptReboot(context, DialogTheme.DEFAULT_THEME, false, null, listener);
	}

	public static final void promptReboot(Context context, OnRebootOptionSelectedListener listener, RebootOption[] rebootOptions) {
        promptReboot(context, DialogTheme.DEFAULT_THEME, false, null, listener, rebootOptions);
	}

	public static final void promptReboot(Context context, int dialog_theme) {
		promptReboot(context, dialog_theme, false, null, null);
	}

	public static final void promptReboot(Context context, int dialog_theme, RebootOption[] rebootOptions) {
		promptReboot(context, dialog_theme, false, null, null, rebootOptions);
	}

	public static final void promptReboot(Context context, int dialog_theme, OnRebootOptionSelectedListener listener) {
		promptReboot(context, dialog_theme, false, null, listener);
	}

	public static final void promptReboot(Context context, int dialog_theme, OnRebootOptionSelectedListener listener, RebootOption[] rebootOptions) {
		promptReboot(context, dialog_theme, false, null, listener, rebootOptions);
	}

	/**
	 * checkBoxKey is used only when showCheckbox is true. It names the default preference that
	 * stores the checkbox state.
	 */
	public static final void promptReboot(Context context, boolean showCheckbox, final String checkBoxKey) {
		promptReboot(context, DialogTheme.DEFAULT_THEME, showCheckbox, checkBoxKey, null);
	}

	public static final void promptReboot(Context context, boolean showCheckbox, final String checkBoxKey, RebootOption[] rebootOptions) {
		promptReboot(context, DialogTheme.DEFAULT_THEME, showCheckbox, checkBoxKey, null, rebootOptions);
	}

	public static final void promptReboot(Context context, int dialog_theme, boolean showCheckbox, final String checkBoxKey) {
		promptReboot(context, dialog_theme, showCheckbox, checkBoxKey, null);
	}

	/**
	 * Yes/no prompt. Its only action is Rebooter.reboot(RebootOption.Reboot); no other option can
	 * be chosen here.
	 */
	public static final void promptReboot(final Context context, int dialog_theme, boolean showCheckbox, final String checkBoxKey, final OnRebootOptionSelectedListener listener) {
		SimpleDialog promptRebootDialog = new SimpleDialog(context, dialog_theme)
				.setCanceledOnTouchOutside(false)
				.setCancelable(true)
				.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null)
							listener.OnCancelled();
					}
				})
				.setIcon(R.drawable.ic_launcher_rebooter)
				.setTitle(R.string.dt_reboot_required)
				.setMessage(R.string.dm_prompt_reboot)
				.setPositiveButton(R.string.db_no, new OnClickListener() {

					// The positive button carries the No label and only reports OnCancelled. The
					// negative button below carries Yes and performs the reboot.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null)
							listener.OnCancelled();
					}
				}).setNegativeButton(R.string.db_yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Init roothelper for Rebooter
						new RootHelper(context).init();
						// A false result shows no toast here; it only reaches the listener.
						boolean success = Rebooter.reboot(RebootOption.Reboot);
						if (listener != null)
							listener.OnOptionSelected(RebootOption.Reboot, success);
					}
				});
		// Add checkbox if needed
		if (showCheckbox) {
			// Starts unchecked. Every toggle writes the current state under checkBoxKey with a
			// synchronous commit, so unchecking writes false rather than removing the key. Nothing
			// in this class reads the flag back.
			promptRebootDialog.setCheckBox(R.string.cb_never_show_again, false, new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					Editor editor = prefs.edit();
					editor.putBoolean(checkBoxKey, isChecked);
					editor.commit();
				}
			});
		}
		// Show dialog
		promptRebootDialog.show();
	}

	/**
	 * List variant of the prompt. It uses the same title, message, cancel handling and checkbox as
	 * the yes/no prompt, but the user picks one of rebootOptions.
	 */
	public static final void promptReboot(final Context context, int dialog_theme, boolean showCheckbox, final String checkBoxKey, final OnRebootOptionSelectedListener listener, RebootOption[] rebootOptions) {
		
		// Final so the click handler can look up the clicked position in the same list the dialog
		// shows.
		final List<HashMap<String, Object>> rebootOptionsMap = getRebootOptions(context, rebootOptions);
		
		ListDialog promptRebootDialog = new ListDialog(context, dialog_theme)
				.setCanceledOnTouchOutside(false)
				.setCancelable(true)
				.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null)
							listener.OnCancelled();
					}
				})
				.setIcon(R.drawable.ic_launcher_rebooter)
				.setTitle(R.string.dt_reboot_required)
				.setMessage(R.string.dm_prompt_reboot)
				.setListItems(rebootOptionsMap, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Init roothelper for Rebooter
						new RootHelper(context).init();
						
						// The cast relies on the list coming from getRebootOptions, which always
						// stores a RebootOption under KEY_REBOOT_OPTION.
						RebootOption rebootOption = (RebootOption) rebootOptionsMap.get(which).get(KEY_REBOOT_OPTION);
						
						// As in the yes/no prompt, the result goes only to the listener, with no
						// toast.
						boolean success = Rebooter.reboot(rebootOption);
						if (listener != null)
							listener.OnOptionSelected(rebootOption, success);
					}
				})
				.setPositiveButton(R.string.db_cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null)
							listener.OnCancelled();
					}
				});
		// Add checkbox if needed
		if (showCheckbox) {
			// Same preference write as in the yes/no prompt.
			promptRebootDialog.setCheckBox(R.string.cb_never_show_again, false, new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					Editor editor = prefs.edit();
					editor.putBoolean(checkBoxKey, isChecked);
					editor.commit();
				}
			});
		}
		// Show dialog
		promptRebootDialog.show();
	}
}
