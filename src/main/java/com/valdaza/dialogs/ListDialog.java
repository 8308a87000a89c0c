package com.valdaza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.dialogs.adapter.IconicListAdapter;
import com.valdaza.dialogs.adapter.MultiChoiceListAdapter;
import com.valdaza.dialogs.adapter.SingleChoiceListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds a dialog in the manner of AlertDialog.Builder. The setters only store values and return
 * this for chaining. create() inflates R.layout.dialog_listview and applies the stored values to
 * the new views.
 */
public class ListDialog {

	private Dialog mDialog;
	private Context mContext;
	private int mDialogTheme;
	
	private IconicListAdapter 		mIconicListAdapter;
	private MultiChoiceListAdapter 	mMultiChoiceListAdapter;
	private SingleChoiceListAdapter mSingleChoiceListAdapter;
	
	private Drawable dialogIcon;
	private String dialogTitle, dialogMessage;
	private boolean showProgress;
	private Typeface titleFont;
	private Typeface mainFont;
	private String positiveButtonText;
	private String neutralButtonText;
	private String negativeButtonText;

	private DialogInterface.OnClickListener positiveButtonClickListener;
	private DialogInterface.OnClickListener neutralButtonClickListener;
	private DialogInterface.OnClickListener negativeButtonClickListener;
	private DialogInterface.OnClickListener mOnItemClickListener;
	private DialogInterface.OnMultiChoiceClickListener mOnMultiChoiceClickListener;

	private DialogInterface.OnKeyListener onKeyListener;
	private DialogInterface.OnCancelListener onCancelListener;
	private CompoundButton.OnCheckedChangeListener checkChangeListener;

	private Drawable backgroundImage;
	/**
	 * -1 marks that no resource was set for this and buttonBackground.
	 */
	private int backgroundResource = -1;
	private int buttonBackground = -1;

	private boolean checked;
	private String checkBoxText;

	private boolean canceledOnTouchOutside;

	/**
	 * Cancelable unless turned off, and not canceled on outside touch unless turned on; both are
	 * applied in create().
	 */
	private boolean isCancelable = true;

	/**
	 * A list is the default style, and no list is shown until a type or items are set.
	 */
	private ListStyle mListStyle = ListStyle.List;
	private ListType mListType = ListType.No_List;

	/**
	 * Plain lists use the keys "title", "icon" and "summary", while single and multiple choice
	 * lists use "text" and "checked".
	 */
	private List<HashMap<String, Object>> mListItems;

	private ImageView titleIcon;
	private TextView titleText;
	private ProgressBar progressBar;
	private TextView messageText;

	private Button positiveButton;
	private Button neutralButton;
	private Button negativeButton;

	private ListView listView;
	private GridView gridView;

	private CheckBox checkBox;

	public static enum ListStyle {
		Grid, List
	}

	public static enum ListType {
		Detailed_Iconic_List, Iconic_List, Simple_List, Multi_Choice_List, Single_Choice_List, No_List
	}

	/**
	 * Construct a new ListDialog just like an AlertDialog.
	 * 
	 * @param context the application or activity context
	 * @param dialogTheme a style resource id to customize the dialog
	 */
	public ListDialog(Context context, int dialogTheme) {
		mContext = context;
		mDialogTheme = dialogTheme;
	}
	
	/**
	 * Construct a new ListDialog just like an AlertDialog.
	 * 
	 * @param context the application or activity context
	 */
	public ListDialog(Context context) {
		// API 11 and later get the Holo style; older versions get the plain dialog style.
		this(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.style.Dialog_Holo : R.style.Dialog);
	}
	
	/**
	 * Set the icon of this dialog.
	 * 
	 * @param drawable a Drawable from application resources
	 * @return
	 */
	public ListDialog setIcon(Drawable drawable) {
		dialogIcon = drawable;
		return this;
	}

	/**
	 * Set the icon of this dialog.
	 * 
	 * @param resId a drawable resource id to be set as the icon
	 * @return
	 */
	public ListDialog setIcon(int resId) {
		// The drawable is resolved now, so the context must be usable when this is called, not
		// only at create().
		dialogIcon = mContext.getResources().getDrawable(resId);
		return this;
	}

	/**
	 * Set the title of this dialog.
	 * 
	 * @param title the String of text you wish to set as the title
	 * @return
	 */
	public ListDialog setTitle(String title) {
		dialogTitle = title;
		return this;
	}
	
	/**
	 * Set the title of this dialog.
	 * 
	 * @param resId a string resource id to be set as the title
	 * @return
	 */
	public ListDialog setTitle(int resId) {
		dialogTitle = mContext.getString(resId);
		return this;
	}

	/**
	 * Shows a progress bar in the titlebar.
	 * 
	 * @param show whether or not to show the progress
	 * @return
	 */
	public ListDialog showProgressBar(boolean show) {
		showProgress = show;
		return this;
	}

	/**
	 * Sets the message of the dialog.
	 * 
	 * @param message the String of text you want to set as the message
	 * @return
	 */
	public ListDialog setMessage(String message) {
		dialogMessage = message;
		return this;
	}
	
	/**
	 * Sets the message of the dialog.
	 * 
	 * @param resId a string resource id to be set as the message
	 * @return
	 */
	public ListDialog setMessage(int resId) {
		dialogMessage = mContext.getString(resId);
		return this;
	}

	/**
	 * Sets the text of the positive button and the Listener which is
	 * the action that is performed when the positive button is clicked.
	 * 
	 * @param text the text you wish to set on the positive button
	 * @param listener the listener which listens for clicks on the positive button
	 * @return
	 */
	public ListDialog setPositiveButton(String text,
			DialogInterface.OnClickListener listener) {
		positiveButtonText = text;
		positiveButtonClickListener = listener;
		return this;
	}

	/**
	 * Sets the text of the neutral button and the Listener which is
	 * the action that is performed when the neutral button is clicked.
	 * 
	 * @param text the text you wish to set on the neutral button
	 * @param listener the listener which listens for clicks on the neutral button
	 * @return
	 */
	public ListDialog setNeutralButton(String text,
			DialogInterface.OnClickListener listener) {
		neutralButtonText = text;
		neutralButtonClickListener = listener;
		return this;
	}

	/**
	 * Sets the text of the negative button and the Listener which is
	 * the action that is performed when the negative button is clicked.
	 * 
	 * @param text the text you wish to set on the negative button
	 * @param listener the listener which listens for clicks on the negative button
	 * @return
	 */
	public ListDialog setNegativeButton(String text,
			DialogInterface.OnClickListener listener) {
		negativeButtonText = text;
		negativeButtonClickListener = listener;
		return this;
	}

	/**
	 * Sets the text of the positive button and the Listener which is
	 * the action that is performed when the positive button is clicked.
	 * 
	 * @param resId the string resource id to set on the positive button
	 * @param listener the listener which listens for clicks on the positive button
	 * @return
	 */
	public ListDialog setPositiveButton(int resId,
			DialogInterface.OnClickListener listener) {
		positiveButtonText = mContext.getString(resId);
		positiveButtonClickListener = listener;
		return this;
	}

	/**
	 * Sets the text of the neutral button and the Listener which is
	 * the action that is performed when the neutral button is clicked.
	 * 
	 * @param resId the string resource id to set on the neutral button
	 * @param listener the listener which listens for clicks on the neutral button
	 * @return
	 */
	public ListDialog setNeutralButton(int resId,
			DialogInterface.OnClickListener listener) {
		neutralButtonText = mContext.getString(resId);
		neutralButtonClickListener = listener;
		return this;
	}

	/**
	 * Sets the text of the negative button and the Listener which is
	 * the action that is performed when the negative button is clicked.
	 * 
	 * @param resId the string resource id to set on the negative button
	 * @param listener the listener which listens for clicks on the negative button
	 * @return
	 */
	public ListDialog setNegativeButton(int resId,
			DialogInterface.OnClickListener listener) {
		negativeButtonText = mContext.getString(resId);
		negativeButtonClickListener = listener;
		return this;
	}

	/**
	 * Sets whether or not the dialog will be dismissed if the area outside of the
	 * dialog is touched.
	 * 
	 * @param cancel whether or not to dismiss on touch outside
	 * @return
	 */
	public ListDialog setCanceledOnTouchOutside(boolean cancel) {
		canceledOnTouchOutside = cancel;
		return this;
	}

	/**
	 * Sets whether or not the dialog will be dismissed when the back key is pressed.
	 * 
	 * @param cancelable whether or not the back key cancels the dialog
	 * @return
	 */
	public ListDialog setCancelable(boolean cancelable) {
		isCancelable = cancelable;
		return this;
	}

	/**
	 * Set listener which is listens for key events on the dialog.
	 * 
	 * @param onKeyListener
	 * @return
	 */
	public ListDialog setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
		this.onKeyListener = onKeyListener;
		return this;
	}

	/**
	 * Set listener which is notified when the dialog is cancelled.
	 * 
	 * @param onCancelListener
	 * @return
	 */
	public ListDialog setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		return this;
	}

	/**
	 * Sets the check box message and the Listener which is notified when the check
	 * box is clicked.
	 * 
	 * @param checkBoxText the text of the check box
	 * @param checked whether or not the check box is initially checked
	 * @param checkChangeListener the listener that is notified when the check box is clicked
	 * @return
	 */
	public ListDialog setCheckBox(String checkBoxText, boolean checked,
			CompoundButton.OnCheckedChangeListener checkChangeListener) {
		this.checkBoxText = checkBoxText;
		this.checked = checked;
		this.checkChangeListener = checkChangeListener;
		return this;
	}

	/**
	 * Sets the check box message and the Listener which is notified when the check
	 * box is clicked.
	 * 
	 * @param resId the string resource id of the check box text
	 * @param checked whether or not the check box is initially checked
	 * @param checkChangeListener the listener that is notified when the check box is clicked
	 * @return
	 */
	public ListDialog setCheckBox(int resId, boolean checked,
			CompoundButton.OnCheckedChangeListener checkChangeListener) {
		checkBoxText = mContext.getString(resId);
		this.checked = checked;
		this.checkChangeListener = checkChangeListener;
		return this;
	}

	/**
	 * Sets the style of the dialog (List or Grid).
	 * 
	 * @param listStyle the style of the list in this dialog
	 * @return
	 */
	public ListDialog setListStyle(ListStyle listStyle) {
		mListStyle = listStyle;
		return this;
	}

	/**
	 * Sets the list type of the dialog (detailed iconic list, iconic list, simple list,
	 * multiple choice list or single choice list).
	 * 
	 * @param listType the type of list in this dialog
	 * @return
	 */
	public ListDialog setListType(ListType listType) {
		mListType = listType;
		return this;
	}

	/**
	 * Sets the list to a simple list with no icons.
	 * 
	 * @param listItems the String array of list item titles
	 * @param listener the OnItemClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setListItems(String[] listItems,
			DialogInterface.OnClickListener listener) {
		// Each list setter replaces both the items and the list type, so the last one called wins.
		mListType = ListType.Simple_List;
		mOnItemClickListener = listener;
		mListItems = new ArrayList<HashMap<String, Object>>();

		for (String aListItem : listItems) {
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("title", aListItem);
			mListItems.add(listItem);
		}
		return this;
	}

	/**
	 * Sets the list to an iconic list with icons next to list items.
	 * 
	 * @param listItems the String array of list item titles
	 * @param listIcons the Drawable array of list item icons
	 * @param listener the OnItemClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setListItems(String[] listItems,
			Drawable[] listIcons, DialogInterface.OnClickListener listener) {
		mListType = ListType.Iconic_List;
		mOnItemClickListener = listener;
		mListItems = new ArrayList<HashMap<String, Object>>();

		// listIcons is read by the same index, so it must be at least as long as listItems, or the
		// loop throws. Extra icons are ignored.
		for (int i = 0; i < listItems.length; i++) {
			String item = listItems[i];
			Drawable icon = listIcons[i];
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("title", item);
			listItem.put("icon", icon);
			mListItems.add(listItem);
		}
		return this;
	}

	/**
	 * Sets the list to an iconic list with icons next to list items.
	 * 
	 * @param listItems the String array of list item titles
	 * @param resIds the int array of icon resource ids
	 * @param listener the OnItemClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setListItems(String[] listItems,
			int[] resIds, DialogInterface.OnClickListener listener) {
		mListType = ListType.Iconic_List;
		mOnItemClickListener = listener;
		mListItems = new ArrayList<HashMap<String, Object>>();

		// resIds must be at least as long as listItems; extra ids are ignored.
		for (int i = 0; i < listItems.length; i++) {
			String item = listItems[i];
			int resId = resIds[i];
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("title", item);
			// Here the icon is stored as an Integer resource id, while the Drawable overloads
			// store a Drawable under the same "icon" key.
			listItem.put("icon", resId);
			mListItems.add(listItem);
		}
		return this;
	}

	/**
	 * Sets the list to a detailed list with the list items having a title
	 * followed by a summary.  The list items also contain icons.
	 * 
	 * @param listItems the String array of list item titles
	 * @param resIds the int array of icon resource ids
	 * @param summaries the String array of list item summaries
	 * @param listener the OnItemClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setListItems(String[] listItems,
			int[] resIds, String[] summaries,
			DialogInterface.OnClickListener listener) {
		mListType = ListType.Detailed_Iconic_List;
		mOnItemClickListener = listener;
		mListItems = new ArrayList<HashMap<String, Object>>();

		// resIds and summaries are read by the same index, so each must be at least as long as
		// listItems.
		for (int i = 0; i < listItems.length; i++) {
			String item = listItems[i];
			int resId = resIds[i];
			String summary = summaries[i];
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("title", item);
			listItem.put("icon", resId);
			listItem.put("summary", summary);
			mListItems.add(listItem);
		}
		return this;
	}

	/**
	 * Sets the list to a detailed list with the list items having a title
	 * followed by a summary.  The list items also contain icons.
	 * 
	 * @param listItems the String array of list item titles
	 * @param listIcons the Drawable array of list item icons
	 * @param summaries the String array of list item summaries
	 * @param listener the OnItemClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setListItems(String[] listItems,
			Drawable[] listIcons, String[] summaries,
			DialogInterface.OnClickListener listener) {
		mListType = ListType.Detailed_Iconic_List;
		mOnItemClickListener = listener;
		mListItems = new ArrayList<HashMap<String, Object>>();

		// listIcons and summaries are read by the same index, so each must be at least as long as
		// listItems.
		for (int i = 0; i < listItems.length; i++) {
			String item = listItems[i];
			Drawable icon = listIcons[i];
			String summary = summaries[i];
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("title", item);
			listItem.put("icon", icon);
			listItem.put("summary", summary);
			mListItems.add(listItem);
		}
		return this;
	}

	/**
	 * Sets the list to a single choice list.
	 * 
	 * @param listItems the String array of list item titles
	 * @param checkedPosition the position of the currently checked list item
	 * @param listener the OnItemClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setSingleChoiceItems(String[] listItems,
			int checkedPosition, DialogInterface.OnClickListener listener) {
		mListType = ListType.Single_Choice_List;
		mOnItemClickListener = listener;
		mListItems = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < listItems.length; i++) {
			String item = listItems[i];
			// Only the item whose index equals checkedPosition is checked. A position outside the
			// array, such as -1, leaves every item unchecked.
			boolean isChecked = i == checkedPosition;
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("text", item);
			listItem.put("checked", isChecked);
			mListItems.add(listItem);
		}
		return this;
	}

	/**
	 * Sets the list to an iconic list with text and icons.
	 * 
	 * @param listItems the List of HashMaps for keeping track of list item data
	 * @param listener the OnItemClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setListItems(List<HashMap<String, Object>> listItems,
			DialogInterface.OnClickListener listener) {
		mListType = ListType.Iconic_List;
		mOnItemClickListener = listener;
		// The given list is kept as is, not copied, so later changes to it show in the dialog.
		mListItems = listItems;
		return this;
	}

	/**
	 * Sets the list to a multiple choice list.
	 * 
	 * @param listItems the String array of list item titles
	 * @param isChecked the boolean array of whether or not each item is checked
	 * @param listener the OnMultiChoiceClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setMultiChoiceItems(String[] listItems,
			boolean[] isChecked, DialogInterface.OnMultiChoiceClickListener listener) {
		mListType = ListType.Multi_Choice_List;
		// Multi-choice clicks go to this listener; an item listener set earlier is kept but not
		// used for this type.
		mOnMultiChoiceClickListener = listener;
		mListItems = new ArrayList<HashMap<String, Object>>();

		// isChecked must be at least as long as listItems; extra values are ignored.
		for (int i = 0; i < listItems.length; i++) {
			String item = listItems[i];
			boolean checked = isChecked[i];
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("text", item);
			listItem.put("checked", checked);
			mListItems.add(listItem);
		}
		return this;
	}

	/**
	 * Sets the list to a multiple choice list.
	 * 
	 * @param listItems the List of HashMaps for keeping track of list item data
	 * @param listener the OnMultiChoiceClickListener for handling list item click events
	 * @return
	 */
	public ListDialog setMultiChoiceItems(List<HashMap<String, Object>> listItems,
			DialogInterface.OnMultiChoiceClickListener listener) {
		// The given list is kept, not copied, and clicks toggle "checked" in its maps, so every
		// map needs a Boolean under that key.
		mListType = ListType.Multi_Choice_List;
		mOnMultiChoiceClickListener = listener;
		mListItems = listItems;
		return this;
	}

	/**
	 * Sets the title font and message font of this dialog.
	 * 
	 * @param titleFont the font to be applied to the title of the dialog
	 * @param mainFont the font to be applied to the other UI of the dialog 
	 * @return
	 */
	public ListDialog setFonts(Typeface titleFont, Typeface mainFont) {
		this.titleFont = titleFont;
		this.mainFont = mainFont;
		return this;
	}

	/**
	 * Sets the font of the entire dialog.
	 * 
	 * @param typeFace the Typeface to be applied to the entire dialog
	 * @return
	 */
	public ListDialog setFont(Typeface typeFace) {
		this.titleFont = typeFace;
		this.mainFont = typeFace;
		return this;
	}

	/**
	 * Set the background drawable resource of this entire dialog.
	 * 
	 * @param resId the resource id of the drawable
	 * @return
	 */
	public ListDialog setDialogBackground(int resId) {
		backgroundResource = resId;
		return this;
	}

	/**
	 * Set the background image drawable of this entire dialog. 
	 * 
	 * @param drawable the image drawable
	 * @return
	 */
	public ListDialog setDialogBackground(Drawable drawable) {
		backgroundImage = drawable;
		return this;
	}

	/**
	 * Set the background drawable of the dialog's buttons. 
	 * 
	 * @param resId the resource id of the drawable
	 * @return
	 */
	public ListDialog setButtonBackground(int resId) {
		buttonBackground = resId;
		return this;
	}

	/**
	 * Sets the background of the dialog to the background image.
	 */
	public void setBackgroundImage() {
		// A drawable set with setDialogBackground(Drawable) wins over a resource id; -1 means no
		// resource was set. Both are applied to the root view above the content frame, and only
		// after create().
		if (backgroundImage != null) {
			ViewGroup rootViewGroup = ((ViewGroup) mDialog.findViewById(android.R.id.content).getRootView());
			rootViewGroup.setBackgroundDrawable(backgroundImage);
		} else if (backgroundResource != -1) {
			ViewGroup rootViewGroup = ((ViewGroup) mDialog.findViewById(android.R.id.content).getRootView());
			rootViewGroup.setBackgroundResource(backgroundResource);
		}
	}

	/**
	 * Sets all the button backgrounds to the background drawable resource.
	 */
	public void setButtonBackground() {
		// -1 means no button background was set. The buttons exist only after create(), which is
		// where this is called from.
		if (buttonBackground != -1) {
			positiveButton.setBackgroundResource(buttonBackground);
			neutralButton.setBackgroundResource(buttonBackground);
			negativeButton.setBackgroundResource(buttonBackground);
		}
	}

	/**
	 * Sets the title font of this dialog.
	 */
	public void setTitleFont() {
		if (titleFont != null) {
			titleText.setTypeface(titleFont);
		}
	}

	/**
	 * Sets the font of the title, message and buttons of the dialog.
	 */
	public void setMainFont() {
		// This also sets the title typeface; setTitleFont runs afterwards in init() and replaces
		// it when a title font is set.
		if (mainFont != null) {
			titleText.setTypeface(mainFont);
			messageText.setTypeface(mainFont);
			positiveButton.setTypeface(mainFont);
			neutralButton.setTypeface(mainFont);
			negativeButton.setTypeface(mainFont);
		}
	}

	/**
	 * Sets the icon of the dialog.
	 * 
	 * @param drawable the drawable to be used as the icon (can be null)
	 */
	public void setTitleIcon(Drawable drawable) {
		// A null icon hides the icon view instead of leaving an empty space.
		if (drawable != null) {
			titleIcon.setImageDrawable(drawable);
		} else {
			titleIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the title of the dialog.
	 * 
	 * @param title the String of text to be used as the title
	 */
	public void setTitleText(String title) {
		if (dialogTitle != null) {
			titleText.setText(title);
		} else {
			titleText.setText("");
		}
	}

	/**
	 * Sets the message of the dialog.
	 * 
	 * @param message the String of text to be used as the message of the dialog
	 */
	public void setDialogMessage(String message) {
		// A null message hides the message view.
		if (message != null) {
			messageText.setText(message);
		} else {
			messageText.setVisibility(View.GONE);
		}
	}

	/**
	 * Either hides or shows the progress bar.
	 * 
	 * @param show whether the progress should be shown or not
	 */
	public void setTitleProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the text of the positive button.
	 * 
	 * @param text the String of text to be displayed on the positive button
	 */
	public void setPositiveButtonText(String text) {
		positiveButton.setText(text);
	}

	/**
	 * Sets the text of the neutral button.
	 * 
	 * @param text the String of text to be displayed on the neutral button
	 */
	public void setNeutralButtonText(String text) {
		neutralButton.setText(text);
	}

	/**
	 * Sets the text of the negative button.
	 * 
	 * @param text the String of text to be displayed on the negative button
	 */
	public void setNegativeButtonText(String text) {
		negativeButton.setText(text);
	}

	/**
	 * Does all that is necessary to setup the three buttons of the dialog.
	 */
	public void setupButtons() {
		int numButtons = 0;

		// A button without text is hidden and left out of the count used for the dividers.
		if (positiveButtonText != null) {
			numButtons++;
			setPositiveButtonText(positiveButtonText);
			// The click only forwards to the listener, with this dialog and BUTTON_POSITIVE.
			// Nothing here dismisses the dialog, so the listener must do it if the dialog should
			// close. With a null listener the click does nothing.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (positiveButtonClickListener != null) {
						positiveButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		if (neutralButtonText != null) {
			numButtons++;
			setNeutralButtonText(neutralButtonText);
			neutralButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (neutralButtonClickListener != null) {
						neutralButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_NEUTRAL);
					}
				}
			});
		} else {
			neutralButton.setVisibility(View.GONE);
		}

		if (negativeButtonText != null) {
			numButtons++;
			setNegativeButtonText(negativeButtonText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (negativeButtonClickListener != null) {
						negativeButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
					}
				}
			});
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		// Dividers are hidden by how many buttons are shown, not by which ones. With no buttons
		// all three go, with one only btn_divider stays, with two only btn2_divider goes, and with
		// three all stay.
		if (numButtons == 0) {
			mDialog.findViewById(R.id.btn_divider).setVisibility(View.GONE);
			mDialog.findViewById(R.id.btn1_divider).setVisibility(View.GONE);
			mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
		} else if (numButtons == 1) {
			mDialog.findViewById(R.id.btn1_divider).setVisibility(View.GONE);
			mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
		} else if (numButtons == 2) {
			mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
		}
	}

	/**
	 * Does all that is necessary to setup the check box of the dialog.
	 */
	public void setCheckBox() {
		// Without text the check box is hidden, and the checked flag and listener are not applied.
		if (checkBoxText == null) {
			checkBox.setVisibility(View.GONE);
		} else {
			// The listener is attached after setChecked, so the initial state set here does not
			// reach it; only later changes do.
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setText(checkBoxText);
			checkBox.setChecked(checked);
			checkBox.setOnCheckedChangeListener(checkChangeListener);
		}
	}

	public void setKeyListener() {
		// With no listener set, the dialog's own key handling is left as it is.
		if (onKeyListener != null) {
			mDialog.setOnKeyListener(onKeyListener);
		}
	}

	public void setCancelListener() {
		// With no listener set, the dialog's cancel listener is left as it is.
		if (onCancelListener != null) {
			mDialog.setOnCancelListener(onCancelListener);
		}
	}

	/**
	 * Sets whether to use a list or a grid style in the dialog.
	 */
	public void setDialogListStyle(ListStyle listStyle) {
		switch (listStyle) {
		case List:
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			break;
		case Grid:
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Sets up the list view and does everything necessary to ensure proper
	 * functionality of the list view.
	 */
	public void setupListView() {
		switch (mListType) {
		case Simple_List:
		case Iconic_List:
		case Detailed_Iconic_List:
			// The same adapter and click listener go to both the list and the grid. Only the
			// visibility set by setDialogListStyle decides which one the user sees.
			mIconicListAdapter = new IconicListAdapter(mContext);
			mIconicListAdapter.setListItems(mListItems);
			listView.setAdapter(mIconicListAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// The item position is passed as the "which" argument.
					mOnItemClickListener.onClick(mDialog, pos);
				}
			});
			gridView.setAdapter(mIconicListAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					mOnItemClickListener.onClick(mDialog, pos);
				}
			});
			break;
		case Multi_Choice_List:
			mMultiChoiceListAdapter = new MultiChoiceListAdapter(mContext);
			mMultiChoiceListAdapter.setListItems(mListItems);
			listView.setAdapter(mMultiChoiceListAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent,  View view,
						int pos, long id) {
					// This toggles the stored "checked" value in place, so a list handed in by the
					// caller is changed too. The adapter is refreshed before the listener gets the
					// new state. Each item map must hold a Boolean under "checked", or unboxing
					// fails.
					HashMap<String, Object> listItem = mListItems.get(pos);
					boolean checked = (Boolean) listItem.get("checked");
					checked = !checked;
					listItem.put("checked", checked);
					mMultiChoiceListAdapter.notifyDataSetChanged();
					mOnMultiChoiceClickListener.onClick(mDialog, pos, checked);
				}
			});
			gridView.setAdapter(mMultiChoiceListAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					HashMap<String, Object> listItem = mListItems.get(pos);
					boolean checked = (Boolean) listItem.get("checked");
					checked = !checked;
					listItem.put("checked", checked);
					mMultiChoiceListAdapter.notifyDataSetChanged();
					mOnMultiChoiceClickListener.onClick(mDialog, pos, checked);
				}
			});
			break;
		case Single_Choice_List:
			mSingleChoiceListAdapter = new SingleChoiceListAdapter(mContext);
			mSingleChoiceListAdapter.setListItems(mListItems);
			listView.setAdapter(mSingleChoiceListAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// Exactly one item ends up checked: the clicked position is set true and every
					// other item false. The adapter is then refreshed and the listener gets the
					// position.
					for (int i = 0; i < mListItems.size(); i++) {
						HashMap<String, Object> listItem = mListItems.get(i);
						if (i == pos) {
							listItem.put("checked", true);
						} else {
							listItem.put("checked", false);
						}
					}
					mSingleChoiceListAdapter.notifyDataSetChanged();
					mOnItemClickListener.onClick(mDialog, pos);
				}
			});
			gridView.setAdapter(mSingleChoiceListAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					for (int i = 0; i < mListItems.size(); i++) {
						HashMap<String, Object> listItem = mListItems.get(i);
						if (i == pos) {
							listItem.put("checked", true);
						} else {
							listItem.put("checked", false);
						}
					}
					mSingleChoiceListAdapter.notifyDataSetChanged();
					mOnItemClickListener.onClick(mDialog, pos);
				}
			});
			break;
		case No_List:
			// This hides both views whatever style was set earlier. No_List is the type until
			// items or another type are set.
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Gets the dialog.
	 */
	public Dialog getDialog() {
		// This is null until create() or show() has run.
		return mDialog;
	}

	/**
	 * Convenience method that will simply create and show this dialog.
	 */
	public void show() {
		// Every call builds a new dialog, so repeated calls show separate dialogs, and only the
		// latest one is kept.
		create().show();
	}

	/**
	 * Dismisses this dialog.
	 */
	public void dismiss() {
		// Does nothing before create(). After several create() calls, only the latest dialog is
		// dismissed.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Sets all of the components and the features of the dialog to make sure
	 * their properties are properly set.
	 */
	private void init() {
		// The order matters here. The main font is applied before the title font, so when both are
		// set the title ends up with the title font. The list style is applied before the list is
		// set up, so No_List can hide both views afterwards whatever style was chosen.
		setBackgroundImage();
		setButtonBackground();
		setMainFont();
		setTitleFont();
		setTitleIcon(dialogIcon);
		setTitleText(dialogTitle);
		setTitleProgress(showProgress);
		setDialogMessage(dialogMessage);
		setDialogListStyle(mListStyle);
		setupListView();
		setCheckBox();
		setupButtons();
		setKeyListener();
		setCancelListener();
	}

	/**
	 * Initializes the views and calls the {@link #init()} method.
	 */
	public Dialog create() {
		// Each call builds a new Dialog and looks its views up again. Settings changed on this
		// object after that only reach the screen through another create() or show(). The window
		// feature is requested before setContentView, as Android requires.
		mDialog = new Dialog(mContext, mDialogTheme);
		mDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_listview);
		mDialog.setCancelable(isCancelable);
		mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

		titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
		titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
		progressBar = (ProgressBar) mDialog.findViewById(R.id.dialog_progress);
		messageText = (TextView) mDialog.findViewById(R.id.dialog_message);
		positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
		neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
		negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);
		listView = (ListView) mDialog.findViewById(R.id.dialog_listview);
		gridView = (GridView) mDialog.findViewById(R.id.dialog_gridview);
		checkBox = (CheckBox) mDialog.findViewById(R.id.checkbox);

		// The views found above must be assigned before init(), because every step in it uses
		// them.
		init();
		return mDialog;
	}
}
