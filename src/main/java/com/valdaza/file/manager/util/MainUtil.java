package com.valdaza.file.manager.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.valdaza.apps.R;

/**
 * Random quick utility methods that don't seem to fit anywhere else.
 * 
 */
public class MainUtil {

	/**
	 * Create and show a notification in the notification bar<br>
	 * <ul>Notification flags used:
	 * <li>{@link android.app.Notification#DEFAULT_VIBRATE}</li>
	 * <li>{@link android.app.Notification#FLAG_AUTO_CANCEL}</li>
	 * </ul>
	 * 
	 * @param context
	 *            : Context where the notification will be shown
	 * @param icon
	 *            : A notification icon in the form of an int gotten by
	 *            R.drawable.your_icon
	 * @param tickerText
	 *            : Ticker text to scroll through the top of the screen
	 * @param contentTitle
	 *            : Notification title
	 * @param contentText
	 *            : Notification text
	 * @param notifyId
	 *            : Notification Id used to determine which notification is being
	 *            posted.
	 * @see android.R.drawable
	 */
	public static void showNotification(Context context, int icon,
			CharSequence tickerText, CharSequence contentTitle,
			CharSequence contentText, int notifyId) {
		// Posting with a notifyId already shown replaces that notification.
		Notification notification = new Notification(icon, tickerText,
				System.currentTimeMillis());
		// The content intent wraps an empty Intent that names no target.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(), 0);
		// defaults is assigned rather than combined, so vibration is the only default used. flags
		// uses |=, which keeps any flags already set.
		notification.defaults = Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notifyId, notification);
	}

	/**
	 * This method converts dp unit to equivalent device specific value in
	 * pixels.
	 * 
	 * @param dp
	 *            A value in dp (Device independent pixels).
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent Pixels equivalent to dp according to
	 *         device
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline where 1 dp equals 1 px. At 480 dpi, 10 dp gives 30 px. The
		// result is not rounded.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * This method converts device specific pixels to density independent
	 * pixels.
	 * 
	 * @param px
	 *            A value in px (pixels) unit. Which we need to convert into dp
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	
	/**
	 * Gets the dialog theme depending on the device's SDK version
	 */
	public static int getDialogTheme() {
		// API 11 is the first level with Holo themes, so older devices get the non-Holo style.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return R.style.Dialog_ICS_Custom;
		} else {
			return R.style.Dialog_Holo_ICS_Custom;
		}
	}
	
	/**
	 * Checks if any network is connected
	 * @param context: Context used to get system services
	 * @return if anything is connected or no
	 */
	public static boolean isConnectedToNetwork(Context context) {
		// True if any network reports CONNECTED. The loop does not stop at the first match.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = cm.getAllNetworkInfo();
		boolean connected = false;
		for (NetworkInfo currNetworkInfo : info) {
		    if (currNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
		        connected = true;
		    }
		}
		return connected;
	}
	
}
