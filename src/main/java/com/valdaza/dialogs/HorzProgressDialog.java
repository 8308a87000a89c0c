/*
 * Builds a themed dialog with a title, a message, a horizontal progress bar with count and percent
 * labels, and up to three buttons. The chained setters only record values in fields, and no view
 * is touched until create() inflates the layout, looks up every view and has init() apply the
 * recorded settings. The public view methods (backgrounds, fonts, progress updates, increments)
 * dereference view fields that stay null until create() or show() has run, so they must be called
 * afterwards. Each show() calls create(), which builds a new Dialog and rebinds every view field
 * to it.
 */
package com.valdaza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;

public class HorzProgressDialog {

	private Context mContext;
	private Dialog mDialog;
	private int mDialogTheme;

	private Drawable backgroundImage;
	private Drawable dialogIcon;
	private Typeface mainFont, titleFont;
	private String dialogTitle, dialogMessage;
	private boolean showProgress, canceledOnTouchOutside;
	/**
	 * -1 means unset, and setBackgroundImage and setButtonBackground skip their resource branch on
	 * this value.
	 */
	private int backgroundResource = -1;
	private int buttonBackground = -1;

	private OnClickListener positiveButtonClickListener;
	private OnClickListener neutralButtonClickListener;
	private OnClickListener negativeButtonClickListener;
	private String positiveButtonText, neutralButtonText, negativeButtonText;

	/**
	 * Both start at 0, so showing without setProgress gives a bar and labels of 0/0 and 0%.
	 */
	private int max = 0, progress = 0;

	private boolean isCancelable = true;
	private OnKeyListener onKeyListener;
	private OnCancelListener onCancelListener;

	/**
	 * The view fields below are assigned in create() and are null before it. After a second
	 * create() they point at the newest dialog's views.
	 */
	private ImageView titleIcon;
	private TextView titleText;
	private TextView messageText;
	private TextView percentText;
	private TextView progressText;
	private TextView progressMessage;
	private String progressMessageText;
	private Button positiveButton;
	private Button neutralButton;
	private Button negativeButton;
	private ProgressBar horzProgress;
	private ProgressBar progressBar;

	public HorzProgressDialog(Context context, int dialogTheme) {
		this.mContext = context; 
		this.mDialogTheme = dialogTheme; 
	}

	/**
	 * Defaults to the Holo dialog style on API 11 and above and the plain one below, the same
	 * choice as DialogTheme.BASE_THEME.
	 */
	public HorzProgressDialog(Context context) {
		this(context, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? 
				R.style.Dialog_Holo : R.style.Dialog);
	}

	public HorzProgressDialog setIcon(Drawable drawable) {
		this.dialogIcon = drawable;
		return this;
	}

	/**
	 * The drawable is resolved from the context at call time, not when the dialog is built. The
	 * int-resource string setters below behave the same way.
	 */
	public HorzProgressDialog setIcon(int resId) {
		this.dialogIcon = mContext.getResources().getDrawable(resId);
		return this;
	}

	public HorzProgressDialog setTitle(String title) {
		this.dialogTitle = title;
		return this;
	}

	public HorzProgressDialog setTitle(int resId) {
		this.dialogTitle = mContext.getString(resId);
		return this;
	}

	public HorzProgressDialog showProgressBar(boolean show) {
		this.showProgress = show;
		return this;
	}

	public HorzProgressDialog setMessage(String message) {
		this.dialogMessage = message;
		return this;
	}

	public HorzProgressDialog setMessage(int resId) {
		this.dialogMessage = mContext.getString(resId);
		return this;
	}

	public HorzProgressDialog setPositiveButton(String btnText,
			OnClickListener btnClickListener) {
		this.positiveButtonText = btnText;
		this.positiveButtonClickListener = btnClickListener;
		return this;
	}

	public HorzProgressDialog setNeutralButton(String btnText,
			OnClickListener btnClickListener) {
		this.neutralButtonText = btnText;
		this.neutralButtonClickListener = btnClickListener;
		return this;
	}

	public HorzProgressDialog setNegativeButton(String btnText,
			OnClickListener btnClickListener) {
		this.negativeButtonText = btnText;
		this.negativeButtonClickListener = btnClickListener;
		return this;
	}

	public HorzProgressDialog setPositiveButton(int resId,
			OnClickListener btnClickListener) {
		this.positiveButtonText = mContext.getString(resId);
		this.positiveButtonClickListener = btnClickListener;
		return this;
	}

	public HorzProgressDialog setNeutralButton(int resId,
			OnClickListener btnClickListener) {
		this.neutralButtonText = mContext.getString(resId);
		this.neutralButtonClickListener = btnClickListener;
		return this;
	}

	public HorzProgressDialog setNegativeButton(int resId,
			OnClickListener btnClickListener) {
		this.negativeButtonText = mContext.getString(resId);
		this.negativeButtonClickListener = btnClickListener;
		return this;
	}

	public HorzProgressDialog setCanceledOnTouchOutside(boolean cancel) {
		this.canceledOnTouchOutside = cancel;
		return this;
	}

	public HorzProgressDialog setCancelable(boolean cancel) {
		this.isCancelable = cancel;
		return this;
	}

	public HorzProgressDialog setOnKeyListener(OnKeyListener listener) {
		this.onKeyListener = listener;
		return this;
	}

	public HorzProgressDialog setOnCancelListener(OnCancelListener listener) {
		this.onCancelListener = listener;
		return this;
	}

	public HorzProgressDialog setFonts(Typeface title, Typeface main) {
		this.titleFont = title;
		mainFont = main;
		return this;
	}

	public HorzProgressDialog setFont(Typeface font) {
		this.titleFont = font;
		mainFont = font;
		return this;
	}

	public HorzProgressDialog setDialogBackground(int resId) {
		this.backgroundResource = resId;
		return this;
	}

	public HorzProgressDialog setDialogBackground(Drawable drawable) {
		this.backgroundImage = drawable;
		return this;
	}

	public HorzProgressDialog setButtonBackground(int resId) {
		this.buttonBackground = resId;
		return this;
	}

	/**
	 * Only stores the values. An already shown dialog is not updated; use updateProgress or
	 * setProgressBar for that.
	 */
	public HorzProgressDialog setProgress(int max, int progress) {
		this.max = max;
		this.progress = progress;
		return this;
	}

	public HorzProgressDialog setProgress(int max, int progress, String progressMessage) {
		this.max = max;
		this.progress = progress;
		this.progressMessageText = progressMessage;
		return this;
	}

	public HorzProgressDialog setProgress(int max, int progress, int progressMessageId) {
		this.max = max;
		this.progress = progress;
		this.progressMessageText = mContext.getString(progressMessageId);
		return this;
	}

	/**
	 * Leaves max unchanged, so it relies on an earlier setMax or two-argument setProgress.
	 */
	public HorzProgressDialog setProgress(int progress) {
		this.progress = progress;
		return this;
	}

	public HorzProgressDialog setMax(int max) {
		this.max = max;
		return this;
	}

	public HorzProgressDialog setProgressMessage(String progressMessage) {
		this.progressMessageText = progressMessage;
		return this;
	}

	public HorzProgressDialog setProgressMessage(int progressMessageId) {
		this.progressMessageText = mContext.getString(progressMessageId);
		return this;
	}

	/**
	 * A Drawable set through setDialogBackground wins over a resource id, and with neither set the
	 * theme's background stays. The background goes on the root view, reached by walking up from
	 * the content view.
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

	public void setButtonBackground() {
		if (buttonBackground != -1) {
			positiveButton.setBackgroundResource(buttonBackground);
			neutralButton.setBackgroundResource(buttonBackground);
			negativeButton.setBackgroundResource(buttonBackground);
		}
	}

	public void setTitleFont() {
		if (titleFont != null) {
			titleText.setTypeface(titleFont);
		}
	}

	/**
	 * Also sets the title's typeface. init calls setTitleFont after this, so a separate title font
	 * replaces it.
	 */
	public void setMainFont() {
		if (mainFont != null) {
			titleText.setTypeface(mainFont);
			messageText.setTypeface(mainFont);
			positiveButton.setTypeface(mainFont);
			neutralButton.setTypeface(mainFont);
			negativeButton.setTypeface(mainFont);

			percentText.setTypeface(mainFont);
			progressText.setTypeface(mainFont);
			progressMessage.setTypeface(mainFont);
		}
	}

	/**
	 * A null drawable hides the icon view entirely instead of leaving an empty slot.
	 */
	public void setTitleIcon(Drawable drawable) {
		if (drawable != null) {
			titleIcon.setImageDrawable(drawable);
		} else {
			titleIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * With no recorded title, the title view is cleared but stays visible, unlike the icon and
	 * message, which are hidden.
	 */
	public void setTitleText(String title) {
		if (dialogTitle != null) {
			titleText.setText(title);
		} else {
			titleText.setText("");
		}
	}

	public void setDialogMessage(String message) {
		if (message != null) {
			messageText.setText(message);
		} else {
			messageText.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides the dialog_progress view, which is separate from the horizontal bar. It is
	 * gone unless showProgressBar(true) was called before create().
	 */
	public void setTitleProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Moves the bar and writes the count and percent labels from the stored max and progress. The
	 * progress message is replaced only when one was recorded; otherwise the layout's own text
	 * stays.
	 */
	public void setHorzProgress() {
		horzProgress.setMax(max);
		horzProgress.setProgress(progress);
		updateProgress(max, progress);
		if (progressMessageText != null) {
			progressMessage.setText(progressMessageText);
		}
	}

	public void setPositiveButtonText(String btnText) {
		positiveButton.setText(btnText);
	}

	public void setNeutralButtonText(String btnText) {
		neutralButton.setText(btnText);
	}

	public void setNegativeButtonText(String btnText) {
		negativeButton.setText(btnText);
	}

	/**
	 * A button is shown only when its text was set. A button with text but a null listener is
	 * visible and does nothing on click.
	 */
	public void setupButtons() {
		int numOfButtons = 0; 
		if (positiveButtonText != null) {
			numOfButtons++;
			setPositiveButtonText(positiveButtonText);
			// The wrapper only forwards to the listener with the dialog and BUTTON_POSITIVE. It
			// never dismisses, so the dialog stays open unless the listener closes it.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(android.view.View v) {
					if (positiveButtonClickListener != null) {
						positiveButtonClickListener.onClick(mDialog,
								DialogInterface.BUTTON_POSITIVE);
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
				public void onClick(android.view.View v) {
					if (neutralButtonClickListener != null) {
						neutralButtonClickListener.onClick(mDialog,
								DialogInterface.BUTTON_NEUTRAL);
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
				public void onClick(android.view.View v) {
					if (negativeButtonClickListener != null) {
						negativeButtonClickListener.onClick(mDialog,
								DialogInterface.BUTTON_NEGATIVE);
					}
				}
			});
		} else {
			negativeButton.setVisibility(View.GONE);
		}
		// Dividers are hidden by count, not by which buttons exist. With positive and negative
		// only, btn_divider and btn1_divider stay and only btn2_divider is hidden.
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

	public void setKeyListener() {
		if (onKeyListener != null) {
			mDialog.setOnKeyListener(onKeyListener);
		}
	}

	public void setCancelListener() {
		if (onCancelListener != null) {
			mDialog.setOnCancelListener(onCancelListener);
		}
	}

	/**
	 * Moves only the bar. The count and percent labels keep their old text until an updateProgress
	 * call.
	 */
	public void setProgressBar(int max, int progress) {
		horzProgress.setMax(max);
		horzProgress.setProgress(progress);
	}

	public void updateProgressMessage(String msg) { 
		progressMessage.setText(msg);
	}

	/**
	 * Writes only the labels and leaves the bar where it is. The max argument is not stored in the
	 * field.
	 */
	public void updateProgress(int max, int progress) {
		// For example, progress 3 and max 8 give 0.375, times 100 is 37.5, floored to 37, so the
		// labels read 3/8 and 37%. With max 0, a progress of 0 gives NaN, which casts to 0, and a
		// positive progress gives Infinity, which casts to Integer.MAX_VALUE.
		int percent = (int) Math.floor(((double) progress / max) * 100.0);
		progressText.setText(progress + "/" + max);
		percentText.setText(percent + "%");
	}  

	public void updateProgress(int max, int progress, String progressMessage) {
		updateProgress(max, progress);
		this.progressMessage.setText(progressMessage);
	}

	/**
	 * Uses the stored max field, not the bar's current max, so a max changed through
	 * setProgressBar does not show in the labels.
	 */
	public void updateProgress(int progress, String progressMessage) {
		updateProgress(max, progress);
		this.progressMessage.setText(progressMessage);
	}

	public void updateProgress(int progress) {
		updateProgress(max, progress);
	}

	public void increment(int amount) {
		horzProgress.incrementProgressBy(amount);
	}

	/**
	 * Reads the progress back from the bar after incrementing, so the labels show what the bar
	 * actually holds rather than a separately tracked count.
	 */
	public void incrementAndUpdate(int amount) {
		increment(amount);
		updateProgress(horzProgress.getProgress());
	}

	public void incrementAndUpdate(int amount, String progressMessage) {
		increment(amount);
		updateProgress(horzProgress.getProgress(), progressMessage);
	}

	public Dialog getDialog() {
		return mDialog;
	}

	/**
	 * Each call builds a fresh Dialog through create(). A dialog shown earlier is not dismissed,
	 * and mDialog then refers only to the newest one.
	 */
	public void show() {
		create().show();
	}

	/**
	 * Does nothing before the first create(), while mDialog is still null.
	 */
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Order matters where two steps touch one view: setMainFont sets the title typeface first so
	 * that setTitleFont can override it. Every step needs the view fields that create() has just
	 * bound.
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
		setHorzProgress();
		setupButtons();
		setKeyListener();
		setCancelListener();
	}

	public Dialog create() {
		mDialog = new Dialog(mContext, mDialogTheme);
		// This must come before setContentView, because Android rejects window feature requests
		// once content has been added. Dropping the platform title leaves dialog_title as the only
		// title.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_horz_progress);
		// The cancel settings are read here, so setCancelable or setCanceledOnTouchOutside called
		// after create() reach only the dialog built by the next create().
		mDialog.setCancelable(isCancelable);
		mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
		titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
		progressBar = (ProgressBar) mDialog.findViewById(R.id.dialog_progress);
		messageText = (TextView) mDialog.findViewById(R.id.dialog_message);
		positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
		neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
		negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);

		horzProgress = (ProgressBar) mDialog.findViewById(R.id.horz_progressbar);
		percentText = (TextView) mDialog.findViewById(R.id.pbar_percent);
		progressText = (TextView) mDialog.findViewById(R.id.pbar_count);
		progressMessage = (TextView) mDialog.findViewById(R.id.pbar_message);

		init();
		return mDialog;
	}
}
