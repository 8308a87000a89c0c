/*
 * Builds a general-purpose dialog from stored settings. Setters record an icon, title, message,
 * optional progress bar, checkbox, editable text, a view supplied by the caller, up to three
 * buttons and listeners, and return this for chaining. create() inflates the simple layout into a
 * new Dialog and looks up its fixed views, then init() applies each setting in a set order, ending
 * with buttons and listeners. The settings outlast any one dialog, so each create() or show()
 * builds a new window from the latest values and points mDialog at it. The public methods that
 * change views work on the views from the last create(), so they must not be called before it.
 */
package com.valdaza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;

public class SimpleDialog {
    
    /**
     * Null until the first create(). getDialog() and dismiss() reach the dialog through it.
     */
    private Dialog mDialog;
    private int mDialogTheme;
    private Context mContext;
    
    private DialogInterface.OnClickListener positiveButtonClickListener;
    private DialogInterface.OnClickListener neutralButtonClickListener;
    private DialogInterface.OnClickListener negativeButtonClickListener;
    private CompoundButton.OnCheckedChangeListener checkChangeListener;
    private TextWatcher mTextWatcher;
    
    private Drawable dialogIcon;
    private String dialogTitle;
    private String dialogMessage;
    private String checkBoxText;
    /**
     * Starts as an empty string, so setDialogEditText sets an empty hint unless the three-argument
     * setEditText gives one. Passing null there keeps the layout's own hint.
     */
    private String editTextHint = "";
    /**
     * A view from the caller, put into dialog_content in place of what the layout put there.
     */
    private View baseContent;
    /**
     * The initial state for the checkbox, used only when checkBoxText is non-null.
     */
    private boolean checked;
    private int buttonBackground = -1;
    /**
     * -1 marks "not set". A drawable in backgroundImage takes precedence over this id.
     */
    private int backgroundResource = -1;
    private Drawable backgroundImage;
    private Typeface titleFont;
    private Typeface mainFont;
    private boolean canceledOnTouchOutside;
    private boolean isCancelable = true;
    
    private DialogInterface.OnKeyListener onKeyListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    
    private String positiveButtonText;
    private String neutralButtonText;
    private String negativeButtonText;
    /**
     * A non-null value is what makes the edit box appear. An empty string still shows it, empty.
     */
    private String editTextText;
    
    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView messageText;
    private ImageView titleIcon;
    private CheckBox checkBox;
    private EditText editText;
    private boolean showProgress;

    public SimpleDialog(Context context, int themeResId) {
        this.mContext = context;
        this.mDialogTheme = themeResId;
    }
    
    public SimpleDialog(Context context) {
        // Picks the theme by platform level: HONEYCOMB or later gets Dialog_Holo, and older
        // devices get Dialog.
        this(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.style.Dialog_Holo : R.style.Dialog);
    }
    
    public SimpleDialog setIcon(Drawable icon) {
        this.dialogIcon = icon;
        return this;
    }
    
    public SimpleDialog setIcon(int resId) {
        // The drawable is loaded from resources now, not when the dialog is built.
        this.dialogIcon = mContext.getResources().getDrawable(resId);
        return this;
    }
    
    public SimpleDialog setTitle(String title) {
        this.dialogTitle = title;
        return this;
    }
    
    public SimpleDialog setTitle(int resId) {
        // Resource ids are resolved to text at call time, and every later create() uses the stored
        // string.
        this.dialogTitle = mContext.getString(resId);
        return this;
    }
    
    public SimpleDialog showProgressBar(boolean show) {
        this.showProgress = show;
        return this;
    }
    
    public SimpleDialog setMessage(String message) {
        this.dialogMessage = message;
        return this;
    }
    
    public SimpleDialog setMessage(int resId) {
        this.dialogMessage = mContext.getString(resId);
        return this;
    }
    
    /**
     * A non-null text makes setCheckBox show the checkbox on the next create(). The listener may
     * be null.
     */
    public SimpleDialog setCheckBox(String text, boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
        this.checkBoxText = text;
        this.checked = isChecked;
        this.checkChangeListener = listener;
        return this;
    }
    
    public SimpleDialog setCheckBox(int resId, boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
        this.checkBoxText = mContext.getString(resId);
        this.checked = isChecked;
        this.checkChangeListener = listener;
        return this;
    }
    
    /**
     * A non-null text is what makes setupButtons show this button. A null listener gives a button
     * that does nothing when pressed.
     */
    public SimpleDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveButtonText = text;
        this.positiveButtonClickListener = listener;
        return this;
    }

    public SimpleDialog setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        this.neutralButtonText = text;
        this.neutralButtonClickListener = listener;
        return this;
    }

    public SimpleDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeButtonText = text;
        this.negativeButtonClickListener = listener;
        return this;
    }
    
    public SimpleDialog setPositiveButton(int id, DialogInterface.OnClickListener listener) {
        this.positiveButtonText = mContext.getString(id);
        this.positiveButtonClickListener = listener;
        return this;
    }

    public SimpleDialog setNeutralButton(int id, DialogInterface.OnClickListener listener) {
        this.neutralButtonText = mContext.getString(id);
        this.neutralButtonClickListener = listener;
        return this;
    }

    public SimpleDialog setNegativeButton(int id, DialogInterface.OnClickListener listener) {
        this.negativeButtonText = mContext.getString(id);
        this.negativeButtonClickListener = listener;
        return this;
    }
    
    public SimpleDialog setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }
    
    public SimpleDialog setCancelable(boolean cancelable) {
        this.isCancelable = cancelable;
        return this;
    }
    
    public SimpleDialog setOnKeyListener(DialogInterface.OnKeyListener listener) {
        this.onKeyListener = listener;
        return this;
    }
    
    public SimpleDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
        return this;
    }
    
    /**
     * Dialog calls this on any dismissal, including one that follows a cancel. The cancel listener
     * fires only on cancel.
     */
    public SimpleDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }
    
    public SimpleDialog setFonts(Typeface titleFont, Typeface mainFont) {
        this.titleFont = titleFont;
        this.mainFont = mainFont;
        return this;
    }
    
    public SimpleDialog setFont(Typeface mainFont) {
        this.titleFont = mainFont;
        this.mainFont = mainFont;
        return this;
    }
    
    public SimpleDialog setDialogBackground(int background) {
        this.backgroundResource = background;
        return this;
    }
    
    public SimpleDialog setDialogBackground(Drawable background) {
        this.backgroundImage = background;
        return this;
    }
    
    public SimpleDialog setButtonBackground(int background) {
        this.buttonBackground = background;
        return this;
    }
    
    public SimpleDialog setEditText(String content) {
        this.editTextText = content;
        return this;
    }
    
    /**
     * The watcher is attached to the edit box of each dialog that create() builds after this call.
     */
    public SimpleDialog setEditText(String content, TextWatcher watcher) {
        this.editTextText = content;
        this.mTextWatcher = watcher;
        return this;
    }
    
    public SimpleDialog setEditText(String content, String hint, TextWatcher watcher) {
        this.editTextText = content;
        this.editTextHint = hint;
        this.mTextWatcher = watcher;
        return this;
    }
    
    /**
     * The same View object is used on every create(), and setBaseContent moves it into each new
     * dialog.
     */
    public SimpleDialog setBaseContent(View view) {
        this.baseContent = view;
        return this;
    }
    
    /**
     * Needs mDialog from create(). The content view's root is the window's top view, so the
     * background covers the whole window. A drawable wins over the resource id, and with neither
     * set the theme stays.
     */
    public void setBackgroundImage() {
        if (backgroundImage != null) {
            ViewGroup rootView = (ViewGroup) mDialog.findViewById(android.R.id.content).getRootView();
            rootView.setBackgroundDrawable(backgroundImage);
        } else if (backgroundResource != -1) {
            ViewGroup rootView = (ViewGroup) mDialog.findViewById(android.R.id.content).getRootView();
            rootView.setBackgroundResource(backgroundResource);
        }
    }
    
    /**
     * Uses -1 as "not set". When set, all three buttons get it, even those that setupButtons hides
     * afterwards.
     */
    public void setButtonBackground() {
        if (buttonBackground != -1) {
            positiveButton.setBackgroundResource(buttonBackground);
            neutralButton.setBackgroundResource(buttonBackground);
            negativeButton.setBackgroundResource(buttonBackground);
        }
    }
    
    public void setTitleFont() {
        if (titleFont != null) titleText.setTypeface(titleFont);
    }
    
    /**
     * Covers the title, message and buttons, but not the checkbox or edit box, which keep the
     * layout's typeface. init runs this before setTitleFont, so a separate title font replaces
     * mainFont on the title.
     */
    public void setMainFont() {
        if (mainFont != null) {
            titleText.setTypeface(mainFont);
            messageText.setTypeface(mainFont);
            positiveButton.setTypeface(mainFont);
            neutralButton.setTypeface(mainFont);
            negativeButton.setTypeface(mainFont);
        }
    }
    
    /**
     * A null icon sets the icon view to GONE instead of leaving an empty image.
     */
    public void setTitleIcon(Drawable icon) {
        if (icon != null) {
            titleIcon.setImageDrawable(icon);
        } else {
            titleIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Tests the dialogTitle field. init passes that same field, so an unset title shows empty text
     * in a title view that stays visible.
     */
    public void setTitleText(String title) {
        if (dialogTitle != null) {
            titleText.setText(title);
        } else {
            titleText.setText("");
        }
    }
    
    /**
     * A null message hides the message view rather than showing empty text.
     */
    public void setDialogMessage(String message) {
        if (message != null) {
            messageText.setText(message);
        } else {
            messageText.setVisibility(View.GONE);
        }
    }
    
    /**
     * Uses GONE, so a hidden bar takes no layout space.
     */
    public void setTitleProgress(boolean showProgress) {
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }
    
    public void setPositiveButtonText(String positiveButtonText) {
        positiveButton.setText(positiveButtonText);
    }

    public void setNeutralButtonText(String neutralButtonText) {
        neutralButton.setText(neutralButtonText);
    }

    public void setNegativeButtonText(String negativeButtonText) {
        negativeButton.setText(negativeButtonText);
    }
    
    /**
     * Only buttons with non-null text are shown and counted. Each click handler reads its listener
     * field when clicked and never dismisses the dialog itself. Example: with only a positive
     * button, numOfButtons is 1, so btn1_divider and btn2_divider are hidden and btn_divider
     * stays.
     */
    public void setupButtons() {
        int numOfButtons = 0;
        if (positiveButtonText != null) {
            numOfButtons++;
            setPositiveButtonText(positiveButtonText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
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
            numOfButtons++;
            setNeutralButtonText(neutralButtonText);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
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
            numOfButtons++;
            setNegativeButtonText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeButtonClickListener != null) {
                        negativeButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        // Hide the dividers that would sit beside missing buttons
        if (numOfButtons == 0) {
            mDialog.findViewById(R.id.btn_divider).setVisibility(View.GONE);
            mDialog.findViewById(R.id.btn1_divider).setVisibility(View.GONE);
            mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
        } else if (numOfButtons == 1) {
            mDialog.findViewById(R.id.btn1_divider).setVisibility(View.GONE);
            mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
        } else if (numOfButtons == 2) {
            mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
        }
    }
    
    /**
     * Sets VISIBLE explicitly rather than relying on the layout. setChecked runs before the
     * listener is attached, so setting the initial state does not call the listener.
     */
    public void setCheckBox() {
        if (checkBoxText == null) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(checkChangeListener);
        }
    }
    
    public void setKeyListener() {
        if (onKeyListener != null) mDialog.setOnKeyListener(onKeyListener);
    }
    
    public void setCancelListener() {
        if (onCancelListener != null) mDialog.setOnCancelListener(onCancelListener);
    }
    
    public void setOnDismissListener() {
        if (onDismissListener != null) mDialog.setOnDismissListener(onDismissListener);
    }
    
    /**
     * Finds edit_text itself, since create() does not look it up. The input type is multi-line
     * class text with suggestions off, and setSingleLine(false) keeps the text wrapping. The
     * watcher is added after setText, so the initial content does not notify it.
     */
    public void setDialogEditText() {
        editText = (EditText) mDialog.findViewById(R.id.edit_text);
        if (editTextText != null) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setSingleLine(false);
            editText.setVisibility(View.VISIBLE);
            editText.setText(editTextText);
            
            if (editTextHint != null) {
                editText.setHint(editTextHint);
            }
            
            if (mTextWatcher != null) {
                editText.addTextChangedListener(mTextWatcher);
            }
        } else {
            editText.setVisibility(View.GONE);
        }
    }
    
    public void setBaseContent() {
        // addView requires baseContent to have no parent, so a view still held by an earlier
        // create()'s dialog is detached from it first.
        if (baseContent != null) {
            LinearLayout layout = (LinearLayout) mDialog.findViewById(R.id.dialog_content);
            // Clears whatever dialog_content held from the layout, so baseContent becomes its only
            // child.
            layout.removeAllViews();
            if (baseContent.getParent() != null) ((ViewGroup) baseContent.getParent()).removeView(baseContent);
            layout.addView(baseContent);
        }
    }
    
    public Dialog getDialog() {
        return mDialog;
    }
    
    /**
     * Builds a new dialog on each call and shows it. A dialog from an earlier create() is not
     * dismissed here, and mDialog then refers to the new one, so dismiss() reaches only the
     * newest.
     */
    public void show(){
        create().show();
    }
    
    /**
     * Does nothing before the first create().
     */
    public void dismiss() {
        if (mDialog != null) mDialog.dismiss();
    }
    
    /**
     * The order matters: the main font comes before the title font so that the title font wins,
     * and the content parts are set before setupButtons and the listeners. All steps depend on the
     * lookups in create().
     */
    private void init() {      
        setBackgroundImage();
        setButtonBackground();
        setMainFont();
        setTitleFont();    
        setTitleIcon(dialogIcon);
        setTitleText(dialogTitle);
        setTitleProgress(showProgress);
        setDialogMessage(dialogMessage);
        setDialogEditText();
        setCheckBox();
        setBaseContent();
        setupButtons();
        setKeyListener();
        setCancelListener();
        setOnDismissListener();
    }
    
    public Dialog create() {
        mDialog = new Dialog(mContext, mDialogTheme);
        // Must be requested before setContentView, because Dialog rejects window features once
        // content is set. The layout draws its own title row.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_simple);
        mDialog.setCancelable(isCancelable);
        mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        
        titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
        titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
        progressBar = (ProgressBar) mDialog.findViewById(R.id.dialog_progress);
        messageText = (TextView) mDialog.findViewById(R.id.dialog_message);
        positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
        neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
        negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);
        // checkBox is found here, while editText is found in setDialogEditText. Both must be set
        // before init uses them.
        checkBox = (CheckBox) mDialog.findViewById(R.id.checkbox);
        
        init();
        
        return mDialog;
    }
    
}
