/*
 * Exercises the reboot menu, the shortcut activity and RebootHelper by clicking their dialogs and
 * reading which shell commands were run. Commands are read from actions.log in the folder named by
 * the DEVICE_STATE environment variable. Each check records the log's length, performs a click,
 * drains the main looper and keeps only the lines added, because the log is shared and grows
 * across tests. The selected list collects listener callbacks in the order RebootHelper makes
 * them.
 */
package com.valdaza.rebooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.dialogs.DialogTheme;
import com.valdaza.roothelper.Rebooter.RebootOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RebooterTest {

	/**
	 * Log of commands, one per line; the tests only ever read it.
	 */
	private static final File LOG = new File(System.getenv("DEVICE_STATE"), "actions.log");

	/**
	 * Each entry is an option name followed by its success flag, or "cancelled"; JUnit makes a new
	 * instance per test, so the list starts empty in every test.
	 */
	private final List<String> selected = new ArrayList<String>();

	private static List<String> log() throws IOException {
		// A missing file counts as an empty log, so the first command ever run still shows up as
		// one added line.
		return LOG.exists() ? Files.readAllLines(LOG.toPath()) : new ArrayList<String>();
	}

	/** Runs the click and gives the lines it added to the device stand-in's log. */
	private static List<String> logged(Runnable click) throws IOException {
		int before = log().size();
		click.run();
		// Idling runs whatever the click posted to the main thread, so commands sent from posted
		// work are logged before the second read.
		ShadowLooper.idleMainLooper();
		List<String> lines = log();
		// With 4 lines before and 5 after, this returns only the fifth line.
		return lines.subList(before, lines.size());
	}

	private static ListView rows(Dialog dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
		// Robolectric's ListView creates no row views until asked; populateItems makes getChildAt
		// return real rows to click and read titles from.
		shadowOf(list).populateItems();
		return list;
	}

	private static Runnable clickRow(final ListView list, final int pos) {
		return new Runnable() {
			public void run() {
				// The row view at pos is passed, so the click handler receives the same view a tap
				// would give it.
				list.performItemClick(list.getChildAt(pos), pos, pos);
			}
		};
	}

	private static Runnable click(final Dialog dialog, final int id) {
		return new Runnable() {
			public void run() {
				dialog.findViewById(id).performClick();
			}
		};
	}

	/**
	 * Builds a listener that writes each callback into selected, so the order of outcomes can be
	 * asserted at the end.
	 */
	private RebootHelper.OnRebootOptionSelectedListener record() {
		return new RebootHelper.OnRebootOptionSelectedListener() {
			public void OnOptionSelected(RebootOption rebootOption, boolean success) {
				selected.add(rebootOption + " " + success);
			}

			public void OnCancelled() {
				selected.add("cancelled");
			}
		};
	}

	@Test
	public void rebooterShowsSixOptionsAndEachSendsItsCommandThenCloses() throws IOException {
		String[] titles = {"Reboot", "Fast reboot", "Reboot into recovery", "Reboot into bootloader", "Power off",
				"Restart SystemUI"};
		// Commands line up with titles by index; recovery sends a plain reboot, and the flag
		// checked after the loop is what sets it apart.
		String[] commands = {"reboot", "killall system_server", "reboot", "reboot bootloader", "reboot -p",
				"killall com.android.systemui"};
		for (int i = 0; i < titles.length; i++) {
			// A fresh activity is needed for each option, because every click closes the dialog
			// and finishes the activity.
			Activity activity = Robolectric.setupActivity(RebooterActivity.class);
			Dialog dialog = ShadowDialog.getLatestDialog();
			ListView list = rows(dialog);
			assertEquals(6, list.getCount());
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.list_item_title)).getText());
			// Exactly one command per option, compared as a one-element list.
			assertEquals(Arrays.asList(commands[i]), logged(clickRow(list, i)));
			assertFalse(dialog.isShowing());
			assertTrue(activity.isFinishing());
		}
		// "Reboot into recovery" also sets the recovery flag, which the device stand-in holds.
		assertEquals("1\n", new String(Files.readAllBytes(new File(System.getenv("DEVICE_STATE"), "recovery_mode").toPath())));
		// The positive button runs nothing here but still finishes the activity.
		Activity activity = Robolectric.setupActivity(RebooterActivity.class);
		assertEquals(0, logged(click(ShadowDialog.getLatestDialog(), R.id.positive_dialog_button)).size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shortcutDialogInstallsAShortcutThatReboots() throws IOException {
		// ACTION_CREATE_SHORTCUT makes the activity show the shortcut setup dialog instead of the
		// menu.
		RebootShortcut activity = Robolectric.buildActivity(RebootShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spin_reboot_commands);
		assertEquals(7, spinner.getCount());
		spinner.setSelection(5);
		// Idling lets the spinner's selection listener run, and it fills the name field with the
		// chosen option's title.
		ShadowLooper.idleMainLooper();
		EditText name = (EditText) dialog.findViewById(R.id.et_shortcut_name);
		assertEquals("Power off", name.getText().toString());
		name.setText("Off");
		// The negative button installs the shortcut without running any command.
		assertEquals(0, logged(click(dialog, R.id.negative_dialog_button)).size());
		assertTrue(activity.isFinishing());

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The install request is taken as the last broadcast, because earlier ones may come from
		// other code.
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals(RebootShortcut.INSTALL_SHORTCUT, install.getAction());
		assertEquals("Off", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		final Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(RebootShortcut.EXECUTE_SHORTCUT, shortcut.getAction());
		// A one-element array lets the anonymous Runnable hand the built activity back to the
		// test.
		final Activity[] run = new Activity[1];
		// Starting the shortcut's own intent runs the chosen option's command, "reboot -p" for
		// Power off.
		assertEquals(Arrays.asList("reboot -p"), logged(new Runnable() {
			public void run() {
				run[0] = Robolectric.buildActivity(RebootShortcut.class, shortcut).setup().get();
			}
		}));
		assertTrue(run[0].isFinishing());
	}

	@Test
	public void rebooterShortcutShowsTheOptionsAndOthersFinish() throws IOException {
		// The option value "Rebooter" opens the full menu rather than running a single command.
		Intent intent = new Intent(RebootShortcut.EXECUTE_SHORTCUT).putExtra(RebootShortcut.EXTRA_REBOOT_OPTION,
				"Rebooter");
		Activity activity = Robolectric.buildActivity(RebootShortcut.class, intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(6, rows(dialog).getCount());
		// rows is called again on the same dialog to populate it before clicking; row 1 is Fast
		// reboot.
		assertEquals(Arrays.asList("killall system_server"), logged(clickRow(rows(dialog), 1)));
		assertTrue(activity.isFinishing());

		// An execute intent with no option finishes the activity.
		assertTrue(Robolectric.buildActivity(RebootShortcut.class, new Intent(RebootShortcut.EXECUTE_SHORTCUT))
				.setup().get().isFinishing());
	}

	@Test
	public void promptRebootAsksThenRebootsWithTheChosenOption() throws IOException {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Ticking the checkbox writes true under the given key at once, before any button is
		// pressed.
		RebootHelper.promptReboot(activity, DialogTheme.DEFAULT_THEME, true, "never_prompt", record());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CompoundButton) dialog.findViewById(R.id.checkbox)).setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("never_prompt", false));
		// The negative button confirms, runs a plain reboot and reports "Reboot true" to the
		// listener.
		assertEquals(Arrays.asList("reboot"), logged(click(dialog, R.id.negative_dialog_button)));

		// Passing an option array limits the list to those options, so row 1 is Restart_Statusbar.
		RebootHelper.promptReboot(activity, record(), new RebootOption[] {RebootOption.Hot_Reboot,
				RebootOption.Restart_Statusbar});
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("killall com.android.systemui"), logged(clickRow(rows(dialog), 1)));

		RebootHelper.promptReboot(activity, record());
		// Cancelling runs nothing and calls OnCancelled, so the list ends with the three outcomes
		// in call order.
		assertEquals(0, logged(click(ShadowDialog.getLatestDialog(), R.id.positive_dialog_button)).size());
		assertEquals(Arrays.asList("Reboot true", "Restart_Statusbar true", "cancelled"), selected);
	}
}
