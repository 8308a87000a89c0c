/*
 * Exercises the app's dialog builders under Robolectric on a plain Activity. Each test builds a
 * dialog through its chained setters, shows it, and checks the views it finds by id in
 * getDialog(). Listeners record what they receive into lists, so the tests check clicks by their
 * order and by the which value or checked state passed.
 */
package com.valdaza.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private Activity activity;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> clicks = new ArrayList<String>();

	@Before
	public void setUp() {
		// A plain Activity is enough as the context the dialogs attach to.
		activity = Robolectric.setupActivity(Activity.class);
	}

	private DialogInterface.OnClickListener record(final String name) {
		// Appends the name followed by which, so a negative button click records "negative-2",
		// since BUTTON_NEGATIVE is -2. List rows pass their position instead.
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(name + which);
			}
		};
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static int visibility(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility();
	}

	/** Lays out the dialog's list so its rows exist, then clicks row pos. */
	private static View clickRow(Dialog dialog, int pos) {
		ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
		// Without populateItems the list has no child rows to click.
		shadowOf(list).populateItems();
		View row = list.getChildAt(pos);
		list.performItemClick(row, pos, pos);
		ShadowLooper.idleMainLooper();
		// Reads the row again after the click and the idle, so callers see its state after the
		// change.
		return list.getChildAt(pos);
	}

	@Test
	public void simpleDialogShowsMessageEditTextCheckBoxAndButtons() {
		// The positive button is labelled Cancel and the negative OK. The test checks that a
		// button's listener follows its slot, not its label.
		SimpleDialog simple = new SimpleDialog(activity).setTitle("Title").setMessage("Message")
				.setEditText("name.txt").setCheckBox("Remember", true, null)
				.setPositiveButton("Cancel", record("positive")).setNegativeButton("OK", record("negative"));
		simple.show();
		Dialog dialog = simple.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", text(dialog, R.id.dialog_title));
		assertEquals("Message", text(dialog, R.id.dialog_message));
		assertEquals("name.txt", text(dialog, R.id.edit_text));
		assertTrue(((CompoundButton) dialog.findViewById(R.id.checkbox)).isChecked());
		assertEquals("Cancel", text(dialog, R.id.positive_dialog_button));
		// An unset neutral button and the divider beside it are hidden.
		assertEquals(View.GONE, visibility(dialog, R.id.neutral_dialog_button));
		assertEquals(View.GONE, visibility(dialog, R.id.btn2_divider));
		dialog.findViewById(R.id.negative_dialog_button).performClick();
		assertEquals("[negative" + DialogInterface.BUTTON_NEGATIVE + "]", clicks.toString());
	}

	@Test
	public void listDialogSimpleAndIconicListsPassTheClickedPosition() {
		ListDialog simple = new ListDialog(activity).setTitle("Pick").setListItems(new String[] {"a", "b"}, record("item"));
		simple.show();
		View row = clickRow(simple.getDialog(), 1);
		assertEquals("b", ((TextView) row.findViewById(R.id.list_item_title)).getText().toString());
		ListDialog iconic = new ListDialog(activity)
				.setListItems(new String[] {"x", "y"}, new int[] {R.drawable.fb_file, R.drawable.fb_folder}, record("icon"));
		iconic.show();
		row = clickRow(iconic.getDialog(), 0);
		// Giving an icon array makes each row show its icon.
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_icon).getVisibility());
		// Each list passes the clicked position as which: 1 for b and 0 for x.
		assertEquals("[item1, icon0]", clicks.toString());
	}

	@Test
	public void singleChoiceListChecksOnlyTheClickedItem() {
		ListDialog single = new ListDialog(activity).setSingleChoiceItems(new String[] {"a", "b", "c"}, 0, record("single"));
		single.show();
		clickRow(single.getDialog(), 2);
		ListView list = (ListView) single.getDialog().findViewById(R.id.dialog_listview);
		// Clicking 2 unchecks the initial choice 0, so only one radio button is on.
		assertFalse(((CompoundButton) list.getChildAt(0).findViewById(R.id.radio_button)).isChecked());
		assertTrue(((CompoundButton) list.getChildAt(2).findViewById(R.id.radio_button)).isChecked());
		assertEquals("[single2]", clicks.toString());
	}

	@Test
	public void multiChoiceListTogglesTheClickedItem() {
		final List<String> changes = new ArrayList<String>();
		ListDialog multi = new ListDialog(activity).setMultiChoiceItems(new String[] {"zip", "tar"}, new boolean[] {true, false},
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						changes.add(which + "=" + isChecked);
					}
				});
		multi.show();
		View row = clickRow(multi.getDialog(), 1);
		assertEquals("tar", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// Row 1 starts unchecked and the click checks it; row 0 starts checked and the click
		// clears it. Each change is reported with its new state.
		assertTrue(((CompoundButton) row.findViewById(R.id.list_item_checkbox)).isChecked());
		row = clickRow(multi.getDialog(), 0);
		assertFalse(((CompoundButton) row.findViewById(R.id.list_item_checkbox)).isChecked());
		assertEquals("[1=true, 0=false]", changes.toString());
	}

	@Test
	public void progressBarDialogShowsTitleMessageAndSpinner() {
		ProgressBarDialog progress = new ProgressBarDialog(activity).setTitle("Please wait").setMessage("Copying")
				.showProgressBar(true);
		progress.show();
		Dialog dialog = progress.getDialog();
		assertEquals("Please wait", text(dialog, R.id.dialog_title));
		assertEquals("Copying", text(dialog, R.id.progress_message));
		// showProgressBar(true) is what makes the spinner visible.
		assertEquals(View.VISIBLE, visibility(dialog, R.id.progressbar));
	}

	@Test
	public void horzProgressDialogShowsProgressAndFlooredPercent() {
		HorzProgressDialog horz = new HorzProgressDialog(activity).setTitle("Copying").setProgress(120, 37, "a.txt");
		horz.show();
		Dialog dialog = horz.getDialog();
		// 37 of 120 is 30.8 percent, shown floored as 30%.
		assertEquals("30%", text(dialog, R.id.pbar_percent));
		assertEquals("37/120", text(dialog, R.id.pbar_count));
		assertEquals("a.txt", text(dialog, R.id.pbar_message));
		// A value past the max shows as 120/120 and 100%, so the display stops at the max.
		horz.incrementAndUpdate(200, "b.txt");
		assertEquals("100%", text(dialog, R.id.pbar_percent));
		assertEquals("120/120", text(dialog, R.id.pbar_count));
	}

	@Test
	public void webViewDialogLoadsItsUrl() {
		WebViewDialog web = new WebViewDialog(activity).setTitle("Help").setUrl("http://localhost/help.html");
		web.show();
		Dialog dialog = web.getDialog();
		assertEquals("Help", text(dialog, R.id.dialog_title));
		// The shadow records the URL, so no page has to load.
		assertEquals("http://localhost/help.html",
				shadowOf((android.webkit.WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Taps the three buttons of a shown dialog whose buttons were given text and no listener. */
	private static void tapButtons(Dialog dialog) {
		dialog.findViewById(R.id.positive_dialog_button).performClick();
		dialog.findViewById(R.id.neutral_dialog_button).performClick();
		dialog.findViewById(R.id.negative_dialog_button).performClick();
		// Each tap must not throw, and a button without a listener leaves the dialog showing.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void buttonsWithoutAListenerCanBeTapped() {
		// All five dialog types share the same three button ids, so one helper checks them all.
		SimpleDialog simple = new SimpleDialog(activity).setPositiveButton("OK", null).setNeutralButton("Later", null)
				.setNegativeButton("Close", null);
		simple.show();
		tapButtons(simple.getDialog());
		ProgressBarDialog progress = new ProgressBarDialog(activity).setPositiveButton("OK", null)
				.setNeutralButton("Later", null).setNegativeButton("Close", null);
		progress.show();
		tapButtons(progress.getDialog());
		HorzProgressDialog horz = new HorzProgressDialog(activity).setPositiveButton("OK", null)
				.setNeutralButton("Later", null).setNegativeButton("Close", null);
		horz.show();
		tapButtons(horz.getDialog());
		WebViewDialog web = new WebViewDialog(activity).setPositiveButton("OK", null).setNeutralButton("Later", null)
				.setNegativeButton("Close", null);
		web.show();
		tapButtons(web.getDialog());
		ListDialog list = new ListDialog(activity).setPositiveButton("OK", null).setNeutralButton("Later", null)
				.setNegativeButton("Close", null);
		list.show();
		tapButtons(list.getDialog());
	}

	@Test
	public void horzProgressDialogSetProgressBarShowsTheGivenProgress() {
		HorzProgressDialog horz = new HorzProgressDialog(activity).setProgress(100, 0);
		horz.show();
		// setProgressBar replaces both the max of 100 and the progress given when the dialog was
		// built.
		horz.setProgressBar(50, 20);
		ProgressBar bar = (ProgressBar) horz.getDialog().findViewById(R.id.horz_progressbar);
		assertEquals(50, bar.getMax());
		assertEquals(20, bar.getProgress());
	}

	@Test
	public void simpleDialogEditFieldIsMultiLineText() {
		SimpleDialog simple = new SimpleDialog(activity).setEditText("line one");
		simple.show();
		int type = ((EditText) simple.getDialog().findViewById(R.id.edit_text)).getInputType();
		// Masking separates the input class from the flags: the class must be plain text and the
		// multi-line flag must be set.
		assertEquals(InputType.TYPE_CLASS_TEXT, type & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_TEXT_FLAG_MULTI_LINE, type & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}

	@Test
	public void simpleDialogShowsItsBaseContentAgainOnASecondShow() {
		TextView content = new TextView(activity);
		SimpleDialog simple = new SimpleDialog(activity).setBaseContent(content);
		simple.show();
		// Showing twice must keep the base content as the child of dialog_content instead of
		// losing it.
		simple.show();
		assertEquals(simple.getDialog().findViewById(R.id.dialog_content), content.getParent());
	}
}
