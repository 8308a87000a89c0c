/*
 * Reuses SingleChoiceListAdapter's binding with a row layout that holds a check box, and passes
 * that check box's id as the checked view.
 */
package com.valdaza.dialogs.adapter;

import android.content.Context;

import com.valdaza.apps.R;

/**
 * Rows with a check box and a label, from the same maps as SingleChoiceListAdapter (KEY_CHECKED,
 * KEY_TEXT). The list's owner toggles the flags; this only shows them.
 */
public class MultiChoiceListAdapter extends SingleChoiceListAdapter {
	
	public MultiChoiceListAdapter(Context context) {
		super(context, R.layout.dialog_list_item_with_checkbox, R.id.list_item_checkbox);
	}
}
