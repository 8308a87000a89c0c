/*
 * Builds a progress-style dialog in two stages. Setters only record values in fields and return
 * this, so they can be chained in any order. create() inflates the progress layout into a new
 * Dialog, looks up its icon, title, progress bar, message and three buttons, and has init() apply
 * every stored setting to those views. The public methods that change views read the view fields
 * that create() fills, so they need create() to have run first. The settings outlast any one
 * dialog, and each create() builds a new window from their current values.
 */
package com.valdaza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;

public class ProgressBarDialog {
    
    /**
     * Holds the dialog from the latest create() and is null until then, which is why dismiss()
     * checks it.
     */
    private Dialog mDialog;
    private int mDialogTheme;
    private Context mContext;
    
    private DialogInterface.OnClickListener positiveButtonClickListener;
    private DialogInterface.OnClickListener neutralButtonClickListener;
    private DialogInterface.OnClickListener negativeButtonClickListener;
    
    private Drawable dialogIcon;
    private String dialogTitle;
    private String dialogMessage;
    private Drawable backgroundImage;
    /**
     * -1 marks "not set". A drawable in backgroundImage takes precedence over this id.
     */
    private int backgroundResource = -1;
    /**
     * -1 marks "not set", which leaves the layout's own button backgrounds in place.
     */
    private int buttonBackground = -1;
    private Typeface titleFont;
    private Typeface mainFont;
    private boolean canceledOnTouchOutside;
    /**
     * Defaults to true, while canceledOnTouchOutside defaults to false.
     */
    private boolean isCancelable = true;
    
    private DialogInterface.OnKeyListener onKeyListener;
    private DialogInterface.OnCancelListener onCancelListener;
    
    private String positiveButtonText;
    private String neutralButtonText;
    private String negativeButtonText;
    
    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView messageText;
    private ImageView titleIcon;
    private boolean showProgress;

    public ProgressBarDialog(Context context, int themeResId) {
        this.mContext = context;
        this.mDialogTheme = themeResId;
    }
    
    public ProgressBarDialog(Context context) {
        // Picks the theme by platform level: HONEYCOMB or later gets Dialog_Holo, and older
        // devices get Dialog.
        this(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.style.Dialog_Holo : R.style.Dialog);
    }
    
    public ProgressBarDialog setIcon(Drawable icon) {
        this.dialogIcon = icon;
        return this;
    }
    
    public ProgressBarDialog setIcon(int resId) {
        // The drawable is loaded from resources here, when the builder is set, not when the dialog
        // is built.
        this.dialogIcon = mContext.getResources().getDrawable(resId);
        return this;
    }
    
    public ProgressBarDialog setTitle(String title) {
        this.dialogTitle = title;
        return this;
    }
    
    public ProgressBarDialog setTitle(int resId) {
        // The resource id is resolved to text at call time, so every later create() uses the
        // stored string.
        this.dialogTitle = mContext.getString(resId);
        return this;
    }
    
    public ProgressBarDialog showProgressBar(boolean show) {
        this.showProgress = show;
        return this;
    }
    
    public ProgressBarDialog setMessage(String message) {
        this.dialogMessage = message;
        return this;
    }
    
    public ProgressBarDialog setMessage(int resId) {
        this.dialogMessage = mContext.getString(resId);
        return this;
    }
    
    /**
     * A non-null text is what makes setupButtons show this button. The listener may be null, which
     * gives a visible button that does nothing when pressed.
     */
    public ProgressBarDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveButtonText = text;
        this.positiveButtonClickListener = listener;
        return this;
    }

    public ProgressBarDialog setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        this.neutralButtonText = text;
        this.neutralButtonClickListener = listener;
        return this;
    }

    public ProgressBarDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeButtonText = text;
        this.negativeButtonClickListener = listener;
        return this;
    }
    
    public ProgressBarDialog setPositiveButton(int id, DialogInterface.OnClickListener listener) {
        this.positiveButtonText = mContext.getString(id);
        this.positiveButtonClickListener = listener;
        return this;
    }

    public ProgressBarDialog setNeutralButton(int id, DialogInterface.OnClickListener listener) {
        this.neutralButtonText = mContext.getString(id);
        this.neutralButtonClickListener = listener;
        return this;
    }

    public ProgressBarDialog setNegativeButton(int id, DialogInterface.OnClickListener listener) {
        this.negativeButtonText = mContext.getString(id);
        this.negativeButtonClickListener = listener;
        return this;
    }
    
    public ProgressBarDialog setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }
    
    public ProgressBarDialog setCancelable(boolean cancelable) {
        this.isCancelable = cancelable;
        return this;
    }
    
    public ProgressBarDialog setOnKeyListener(DialogInterface.OnKeyListener listener) {
        this.onKeyListener = listener;
        return this;
    }
    
    public ProgressBarDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
        return this;
    }
    
    public ProgressBarDialog setFonts(Typeface titleFont, Typeface mainFont) {
        this.titleFont = titleFont;
        this.mainFont = mainFont;
        return this;
    }
    
    public ProgressBarDialog setFont(Typeface mainFont) {
        // Uses one typeface for both title and body; setMainFont and setTitleFont then apply it to
        // the views.
        this.titleFont = mainFont;
        this.mainFont = mainFont;
        return this;
    }
    
    public ProgressBarDialog setDialogBackground(int background) {
        this.backgroundResource = background;
        return this;
    }
    
    public ProgressBarDialog setDialogBackground(Drawable background) {
        this.backgroundImage = background;
        return this;
    }
    
    public ProgressBarDialog setButtonBackground(int background) {
        this.buttonBackground = background;
        return this;
    }
    
    /**
     * Needs mDialog from create(). It goes from the content view up to its root, the window's top
     * view, so the background covers the whole dialog window and not only the inflated layout. A
     * drawable wins over a resource id, and with neither set the theme's background stays.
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
     * All three buttons get the same resource, including those that setupButtons later hides.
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
     * Also sets mainFont on the title. init calls this before setTitleFont, so a separate title
     * font, when given, replaces it. Example: setFonts(a, b) leaves the title in a, and the
     * message and buttons in b.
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
     * A null icon sets the icon view to GONE, so it takes no layout space.
     */
    public void setTitleIcon(Drawable icon) {
        if (icon != null) {
            titleIcon.setImageDrawable(icon);
        } else {
            titleIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * The choice depends on the dialogTitle field. init passes that same field, so an unset title
     * leaves the title view empty but still visible.
     */
    public void setTitleText(String title) {
        if (dialogTitle != null) {
            titleText.setText(title);
        } else {
            titleText.setText("");
        }
    }
    
    /**
     * A null message hides the message view entirely instead of showing empty text.
     */
    public void setDialogMessage(String message) {
        if (message != null) {
            messageText.setText(message);
        } else {
            messageText.setVisibility(View.GONE);
        }
    }
    
    /**
     * Uses GONE rather than INVISIBLE, so a hidden bar takes no layout space.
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
     * Shows only the buttons whose text is non-null and counts them for the divider pass below.
     * Each click handler reads its listener field when clicked and passes mDialog with the
     * matching BUTTON_* constant. The handler itself never dismisses the dialog, so a listener
     * that should close it must do so. Example: with positive and negative set but not neutral,
     * numOfButtons is 2, neutral is GONE and only btn2_divider is hidden.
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
     * Registered only when non-null, so otherwise the dialog keeps its default key handling.
     */
    public void setKeyListener() {
        if (onKeyListener != null) mDialog.setOnKeyListener(onKeyListener);
    }
    
    /**
     * Registered only when non-null. Whether cancelling is possible at all is set earlier in
     * create() from isCancelable.
     */
    public void setCancelListener() {
        if (onCancelListener != null) mDialog.setOnCancelListener(onCancelListener);
    }
    
    public Dialog getDialog() {
        return mDialog;
    }
    
    /**
     * Builds a new Dialog on every call, so settings changed since the last show() take effect and
     * mDialog points at the newest instance. The dialog shown before is dismissed first.
     */
    public void show(){
        dismiss();
        create().show();
    }
    
    /**
     * Acts only on the most recent dialog, and does nothing before the first create().
     */
    public void dismiss() {
        if (mDialog != null) mDialog.dismiss();
    }
    
    /**
     * The order matters: setMainFont runs before setTitleFont so that the title font wins. Every
     * step here uses the view fields that create() has just looked up.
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
        setupButtons();
        setKeyListener();
        setCancelListener();
    }
    
    /**
     * Builds a new Dialog from the current settings on every call and stores it in mDialog.
     */
    public Dialog create() {
        mDialog = new Dialog(mContext, mDialogTheme);
        // Must come before setContentView, because Dialog rejects window features requested after
        // content is set. The layout supplies its own title row instead.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_progress);
        mDialog.setCancelable(isCancelable);
        mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        
        // These lookups must come before init(), since every method it calls works on these
        // fields.
        titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
        titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
        progressBar = (ProgressBar) mDialog.findViewById(R.id.progressbar);
        messageText = (TextView) mDialog.findViewById(R.id.progress_message);
        positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
        neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
        negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);
        
        init();
        
        return mDialog;
    }
    
}
