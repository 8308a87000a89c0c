/*
 * Collects settings for a themed dialog that shows a web page or inline HTML under a title row,
 * with up to three buttons, and builds it on demand. The chained setters only store values in
 * fields; no view is touched until create() makes a new Dialog, inflates the dialog_webview
 * layout, looks up its views and runs init(), which applies each stored setting to those views.
 * show() goes through create(), so every show builds a fresh dialog and replaces the view
 * references held here. The public view-applying methods read those references and the dialog, so
 * they only work after create() has run.
 */
package com.valdaza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;

public class WebViewDialog {
	
	private Context mContext;
	
	private Dialog mDialog;
	private int mDialogTheme;
	
	private Drawable dialogIcon;
	private String dialogTitle;
	private boolean showProgress;
	private String url;
	private boolean overrideLoading;
	private Drawable backgroundImage;
	/**
	 * -1 marks that no background resource was given; a Drawable from
	 * setDialogBackground(Drawable) takes precedence over it in setBackgroundImage().
	 */
	private int backgroundResource = -1;
	/**
	 * -1 marks that no button background was given, so the buttons keep the layout's own
	 * background.
	 */
	private int buttonBackground = -1;
	
	private String positiveButtonText;
	private DialogInterface.OnClickListener positiveButtonClickListener;
	private String neutralButtonText;
	private DialogInterface.OnClickListener neutralButtonClickListener;
	private String negativeButtonText;
	private DialogInterface.OnClickListener negativeButtonClickListener;
	
	/**
	 * Applied to the WebView after loading starts; it defaults to transparent so whatever lies
	 * behind the WebView shows through.
	 */
	private int webViewBackgroundColor = Color.TRANSPARENT;
	
	private Typeface titleFont, mainFont;
	
	/**
	 * Dialogs are cancelable by default, while cancelling on an outside touch stays off unless it
	 * is set.
	 */
	private boolean isCancelable = true;
	private boolean canceledOnTouchOutside;
	
	private DialogInterface.OnKeyListener onKeyListener;
	private DialogInterface.OnCancelListener onCancelListener;
	
	public WebViewDialog(Context context, int theme) {
		mContext = context;
		mDialogTheme = theme;
	}
	
	/**
	 * Picks the default theme by platform level: the Holo style from Honeycomb on, the plain style
	 * before it.
	 */
	public WebViewDialog(Context context) {
		this(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				? R.style.Dialog_Holo : R.style.Dialog);
	}
	
	public WebViewDialog setIcon(Drawable icon) {
		dialogIcon = icon;
		return this;
	}
	
	public WebViewDialog setIcon(int id) {
		dialogIcon = mContext.getResources().getDrawable(id);
		return this;
	}
	
	public WebViewDialog setTitle(String title) {
		dialogTitle = title;
		return this;
	}
	
	public WebViewDialog setTitle(int id) {
		dialogTitle = mContext.getString(id);
		return this;
	}
	
	public WebViewDialog showProgressBar(boolean show) {
		showProgress = show;
		return this;
	}
	
	public WebViewDialog setUrl(String url) {
		this.url = url;
		return this;
	}
	
	public WebViewDialog setOverrideLoading(boolean overrideLoading) {
		this.overrideLoading = overrideLoading;
		return this;
	}
	
	public WebViewDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		positiveButtonText = text;
		positiveButtonClickListener = listener;
		return this;
	}
	
	public WebViewDialog setNeutralButton(String text, DialogInterface.OnClickListener listener) {
		neutralButtonText = text;
		neutralButtonClickListener = listener;
		return this;
	}
	
	public WebViewDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		negativeButtonText = text;
		negativeButtonClickListener = listener;
		return this;
	}
	
	public WebViewDialog setPositiveButton(int resourceID, DialogInterface.OnClickListener listener) {
		positiveButtonText = mContext.getString(resourceID);
		positiveButtonClickListener = listener;
		return this;
	}
	
	public WebViewDialog setNeutralButton(int resourceID, DialogInterface.OnClickListener listener) {
		neutralButtonText = mContext.getString(resourceID);
		neutralButtonClickListener = listener;
		return this;
	}
	
	public WebViewDialog setNegativeButton(int resourceID, DialogInterface.OnClickListener listener) {
		negativeButtonText = mContext.getString(resourceID);
		negativeButtonClickListener = listener;
		return this;
	}
	
	public WebViewDialog setBackgroundColor(int color) {
		webViewBackgroundColor = color;
		return this;
	}
	
	public WebViewDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		this.canceledOnTouchOutside = canceledOnTouchOutside;
		return this;
	}
	
	public WebViewDialog setCancelable(boolean isCancelable) {
		this.isCancelable = isCancelable;
		return this;
	}
	
	public WebViewDialog setOnKeyListener(DialogInterface.OnKeyListener listener) {
		onKeyListener = listener;
		return this;
	}
	
	public WebViewDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
		onCancelListener = listener;
		return this;
	}
	
	public WebViewDialog setFonts(Typeface titleFont, Typeface mainFont) {
		this.titleFont = titleFont;
		this.mainFont = mainFont;
		return this;
	}
	
	public WebViewDialog setFont(Typeface font) {
		this.titleFont = font;
		this.mainFont = font;
		return this;
	}
	
	public WebViewDialog setDialogBackground(int resourceID) {
		backgroundResource = resourceID;
		return this;
	}
	
	public WebViewDialog setDialogBackground(Drawable background) {
		backgroundImage = background;
		return this;
	}
	
	public WebViewDialog setButtonBackground(int resourceID) {
		buttonBackground = resourceID;
		return this;
	}
	
	/**
	 * A Drawable set with setDialogBackground(Drawable) wins over a resource id, and with neither
	 * set the window keeps its theme background. The background goes on the root view above the
	 * content, so it covers the whole dialog window.
	 */
	public void setBackgroundImage() {
		if (backgroundImage != null) {
			@SuppressWarnings("deprecation")
			ViewGroup v = (ViewGroup) mDialog.findViewById(android.R.id.content).getRootView();
			v.setBackgroundDrawable(backgroundImage);
		} else if (backgroundResource != -1) {
			ViewGroup v = (ViewGroup) mDialog.findViewById(android.R.id.content).getRootView();
			v.setBackgroundResource(backgroundResource);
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
	 * Sets the title as well as the buttons; init() calls setTitleFont() right after this, so a
	 * separate title font from setFonts() replaces this one on the title.
	 */
	public void setMainFont() {
		if (mainFont != null) {
			titleText.setTypeface(mainFont);
			positiveButton.setTypeface(mainFont);
			neutralButton.setTypeface(mainFont);
			negativeButton.setTypeface(mainFont);
		}
	}
	
	private ImageView titleIcon;
	
	/**
	 * A null icon sets the icon view to GONE instead of leaving an empty image in the title row.
	 */
	public void setTitleIcon(Drawable icon) {
		if (icon != null) {
			titleIcon.setImageDrawable(icon);
		} else {
			titleIcon.setVisibility(View.GONE);
		}
	}
	
	private TextView titleText;
	
	public void setTitleText(String title) {
		// The title text is shown only when a title was stored; otherwise the view is cleared to
		// an empty string.
		if (dialogTitle != null) {
			titleText.setText(title);
		} else {
			titleText.setText("");
		}
	}
	
	private ProgressBar progressBar;
	
	public void setTitleProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	private Button positiveButton;
	
	public void setPositiveButtonText(String text) {
		positiveButton.setText(text);
	}
	
	private Button neutralButton;
	
	public void setNeutralButtonText(String text) {
		neutralButton.setText(text);
	}
	
	private Button negativeButton;
	
	public void setNegativeButtonText(String text) {
		negativeButton.setText(text);
	}
	
	/**
	 * Each button with text gets that text and a click handler that forwards the dialog and the
	 * matching Dialog.BUTTON_ constant to the stored listener; a button without text is hidden. A
	 * button with text but a null listener is still shown, and a click on it does nothing. These
	 * handlers never dismiss the dialog themselves.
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
						positiveButtonClickListener.onClick(mDialog, Dialog.BUTTON_POSITIVE);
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
						neutralButtonClickListener.onClick(mDialog, Dialog.BUTTON_NEUTRAL);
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
						negativeButtonClickListener.onClick(mDialog, Dialog.BUTTON_NEGATIVE);
					}
				}
			});
		} else {
			negativeButton.setVisibility(View.GONE);
		}
		
		// Dividers are hidden according to how many buttons are shown: zero hides all three, one
		// hides btn1 and btn2, two hides only btn2, and three keeps them all. For example,
		// positive plus negative gives a count of 2, so only btn2_divider is removed.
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
	
	private WebView webView;
	
	/**
	 * A null url hides the WebView entirely.
	 */
	public void setWebView(String url, boolean overrideLoading) {
		if (url != null) {
			webView.setVisibility(View.VISIBLE);
			// With override on, links that do not start with http are loaded into this same
			// WebView and reported as handled. http and https links return false, which lets the
			// WebView load them itself. Without override, no client is set and the WebView's
			// default link handling applies.
			if (overrideLoading) {
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean override = false;
						if (!url.startsWith("http")) {
							view.loadUrl(url);
							override = true;
						}
						return override;
					}
				});
			}
			if (url.startsWith("http") || url.endsWith("html")) {
				webView.loadUrl(url);
			} else {
				webView.loadData(url, "text/html", null);
			}
			webView.setBackgroundColor(webViewBackgroundColor);
		} else {
			webView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null listener leaves the dialog's own key handling in place; the cancel listener below
	 * follows the same rule.
	 */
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
	
	public Dialog getDialog() {
		return mDialog;
	}
	
	/**
	 * Builds a new dialog on each call, and dismiss() only reaches the most recent one, so an
	 * earlier dialog stays open unless it is dismissed before showing again.
	 */
	public void show() {
		create().show();
	}
	
	/**
	 * Does nothing if create() has never run.
	 */
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	/**
	 * Order matters here: setMainFont() must run before setTitleFont() so that the title font wins
	 * on the title, and every step relies on the views that create() found.
	 */
	private void init() {
		setBackgroundImage();
		setButtonBackground();
		setMainFont();
		setTitleFont();
		setTitleIcon(dialogIcon);
		setTitleText(dialogTitle);
		setTitleProgress(showProgress);
		setWebView(url, overrideLoading);
		setupButtons();
		setKeyListener();
		setCancelListener();
	}
	
	public Dialog create() {
		mDialog = new Dialog(mContext, mDialogTheme);
		// The window feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_webview);
		mDialog.setCancelable(isCancelable);
		mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		
		// These lookups must come before init(), which dereferences each of these view fields.
		titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
		titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
		progressBar = (ProgressBar) mDialog.findViewById(R.id.dialog_progress);
		
		webView = (WebView) mDialog.findViewById(R.id.webview);
		
		positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
		neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
		negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);
		
		init();
		
		return mDialog;
	}
	
}
