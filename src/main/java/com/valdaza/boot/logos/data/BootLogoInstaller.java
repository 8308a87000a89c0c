/*
 * Shows a preview of one boot logo, builds an options menu for it, and runs its install, backup,
 * restore, share, favorite and reboot actions. setBootLogo stores the logo map that
 * onCreateOptionsMenu and onOptionsItemSelected read later, so the favorite and share items appear
 * only if it was called before the menu was built. Installing resolves the logo's filename inside
 * the boot logo directory and downloads the file if it is absent. It then runs the install on a
 * worker thread and reports back through a Handler on the calling thread. Backup and restore use
 * the same dialog, thread and Handler pattern.
 */
package com.valdaza.boot.logos.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.boot.logos.util.BootLogoUtils;
import com.valdaza.boot.logos.util.DownloadUtil;
import com.valdaza.dialogs.DialogTheme;
import com.valdaza.dialogs.ProgressBarDialog;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.rebooter.RebootHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class BootLogoInstaller {

    /**
     * Shared loader instance; each constructor calls init on it with a default configuration for
     * the given context.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions mImageOptions;

    /**
     * Logo description keyed by "icon", "filename", "title" and "url"; stays null until
     * setBootLogo runs.
     */
    private HashMap<String, String> mBootLogo;

    private RelativeLayout mBackground;

    private ImageView mBootLogoPreview;

    /**
     * Assigned only when onCreateOptionsMenu adds the favorite item; toggleFavorte retitles it.
     */
    private MenuItem mMenuItemFavorite;

    /**
     * Item ids that onOptionsItemSelected switches on; every item is added in group 0 with order
     * 0.
     */
    private static final int MENU_INSTALL = 1;
    private static final int MENU_FAVORITE = 2;
    private static final int MENU_SHARE = 3;
    private static final int MENU_BACKUP = 4;
    private static final int MENU_RESTORE = 5;
    private static final int MENU_REBOOTER = 6;

    private Context mContext;

    /**
     * rootView must contain a RelativeLayout with id preview_layout and an ImageView with id
     * preview, because later calls use both without null checks.
     */
    public BootLogoInstaller(Context context, ViewGroup rootView) {
        mContext = context;
        mBackground = (RelativeLayout) rootView.findViewById(R.id.preview_layout);
        mBootLogoPreview = (ImageView) rootView.findViewById(R.id.preview);
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // Icons are cached in memory and on disc, so showing the same icon URL again can be served
        // from cache.
        mImageOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
    }

    public BootLogoInstaller(Activity activity) {
        // Looks the preview views up from the root of the activity's content view.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    /**
     * Stores the map for the menu and actions, then loads its "icon" URL asynchronously into the
     * preview.
     */
    public void setBootLogo(HashMap<String, String> bootLogo) {
        mBootLogo = bootLogo;
        String iconURL = bootLogo.get("icon");
        // The preview stays invisible while loading, and after a failure or cancel; it is made
        // visible only on completion.
        imageLoader.displayImage(iconURL, mBootLogoPreview, mImageOptions, new ImageLoadingListener() {

            public void onLoadingStarted(String imageUri, View view) {
                mBootLogoPreview.setVisibility(View.INVISIBLE);
            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mBootLogoPreview.setVisibility(View.INVISIBLE);
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mBootLogoPreview.setVisibility(View.VISIBLE);
                // The top-left pixel colours the surrounding layout, so the logo's edge colour
                // fills the area around it; a logo drawn on black makes the whole background
                // black.
                int backgroundColor = loadedImage.getPixel(0, 0);
                mBackground.setBackgroundColor(backgroundColor);
            }

            public void onLoadingCancelled(String imageUri, View view) {
                mBootLogoPreview.setVisibility(View.INVISIBLE);
            }

        });
    }

    public void onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_INSTALL, 0, mContext.getString(com.valdaza.dxd2.logo.replacer.R.string.db_install)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_BACKUP, 0, mContext.getString(R.string.db_backup)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_RESTORE, 0, mContext.getString(R.string.db_restore)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_REBOOTER, 0, mContext.getString(com.valdaza.dxd2.logo.replacer.R.string.title_rebooter)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Favorite is offered only when both the logo list and a current logo exist; its title
        // reflects whether the logo is already a favorite.
        BootLogos bootLogos = BootLogos.getBootLogos();
        if (bootLogos != null && mBootLogo != null) {
            int titleRes = bootLogos.isFavorite(mBootLogo) ? R.string.m_remove_favorite : R.string.m_favorite;
            menu.add(0, MENU_FAVORITE, 0, mContext.getString(titleRes)).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            mMenuItemFavorite = menu.findItem(MENU_FAVORITE);
        }

        // Share is added only when the filename resolves inside the boot logo directory and that
        // file has already been downloaded.
        File downloadFile = mBootLogo != null ? resolveLogoFile(mBootLogo.get("filename")) : null;
        if (downloadFile != null && downloadFile.exists()) {
            menu.add(0, MENU_SHARE, 0, mContext.getString(R.string.db_share)).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    /**
     * The state is read before it is changed, so the title is set to the opposite label. For a
     * logo that is already a favorite, the title becomes the "favorite" label and the logo is
     * removed. The list adapter is then notified so the logo list redraws.
     */
    private void toggleFavorte() {
        BootLogos bootLogos = BootLogos.getBootLogos();

        if (bootLogos != null && mBootLogo != null) {
            boolean isFavorite = bootLogos.isFavorite(mBootLogo);
            int resId = isFavorite ? R.string.m_favorite : R.string.m_remove_favorite;
            mMenuItemFavorite.setTitle(mContext.getString(resId));
            if (isFavorite) {
                bootLogos.removeFromFavorites(mBootLogo);
            } else {
                bootLogos.saveToFavorites(mBootLogo);
            }
            bootLogos.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false for unknown ids so that other menu handlers can process them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_INSTALL:
                installBootLogo(mContext, mBootLogo);
                break;
            case MENU_FAVORITE:
                toggleFavorte();
                break;
            case MENU_SHARE:
                // The share item exists only when this file exists, and getDownloadFile throws if
                // the name leaves the directory.
                File shareFile = getDownloadFile(mBootLogo);
                new ShareFile(mContext, shareFile).share();
                break;
            case MENU_BACKUP:
                backupCurrentBootLogo(mContext);
                break;
            case MENU_RESTORE:
                restoreBootLogoBackup(mContext);
                break;
            case MENU_REBOOTER:
                new RebootHelper(mContext).showOptions(BootLogos.REBOOT_OPTIONS);
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Same resolution as resolveLogoFile, but an invalid name raises IllegalArgumentException
     * instead of returning null.
     */
    public static File getDownloadFile(HashMap<String, String> bootLogo) {
        String filename = bootLogo.get("filename");
        File file = resolveLogoFile(filename);
        if (file == null) {
            throw new IllegalArgumentException("Invalid boot logo filename: " + filename);
        }
        return file;
    }

    /**
     * Returns the file only if its canonical path lies inside the boot logo directory. If the
     * directory canonicalizes to /a/logos, then "../x" resolves to /a/x, which lacks the prefix
     * /a/logos/, so the method returns null.
     */
    private static File resolveLogoFile(String filename) {
        File file = new File(BootLogoUtils.BOOT_LOGO_DIRECTORY, filename);
        try {
            // Adding "." and canonicalizing yields the directory's resolved path with links and
            // relative parts removed, matching how the child path is resolved.
            String base = new File(BootLogoUtils.BOOT_LOGO_DIRECTORY, ".").getCanonicalPath();
            // The trailing separator keeps a sibling such as /a/logos2/x from matching the prefix
            // /a/logos.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (file.getCanonicalPath().startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            // fall through
        }
        // Names outside the directory, or paths that cannot be canonicalized, end up here and are
        // treated as invalid.
        return null;
    }

    /**
     * Installs from a logo map. An invalid name shows the failure toast, an existing file is
     * installed directly, and otherwise the file is downloaded to its resolved path first.
     */
    public static void installBootLogo(final Context context, HashMap<String, String> bootLogo) {
        String name = bootLogo.get("title");
        String url = bootLogo.get("url");
        String filename = bootLogo.get("filename");
        File logo = resolveLogoFile(filename);

        if (logo == null) {
            Toast.makeText(context, R.string.tst_install_failed, Toast.LENGTH_LONG).show();
        } else if (logo.exists()) {
            installBootLogo(context, logo.getAbsolutePath());
        } else {
            DownloadUtil downloader = new DownloadUtil(context);
            downloader.setDownloadListener(new DownloadUtil.DownloadListener() {

                public void OnFinished(String dlPath) {
                    // The download listener supplies the path that was written, and the path-based
                    // install below then runs on it.
                    installBootLogo(context, dlPath);
                }

                public void OnDownloadError(String errorMessage) {
                    Toast.makeText(context, "Error downloading: " + errorMessage,
                            Toast.LENGTH_LONG).show();
                }

                public void OnCancelled() {
                    Toast.makeText(context, "Download cancelled", Toast.LENGTH_LONG).show();
                }

                public void OnAborted() {
                    Toast.makeText(context, "Download aborted", Toast.LENGTH_LONG).show();
                }

            });
            downloader.download(name, url, logo.getAbsolutePath());
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the UI thread; otherwise the constructor throws.
     */
    public static void installBootLogo(final Context context, final String logoPath) {
        final Handler handler = new Handler();

        final ProgressBarDialog dialog = new ProgressBarDialog(context, DialogTheme.DEFAULT_THEME)
                .setTitle(com.valdaza.dxd2.logo.replacer.R.string.please_wait)
                .showProgressBar(true)
                .setMessage(R.string.dm_installing);

        dialog.show();

        new Thread() {

            public void run() {
                // Gives this fresh worker thread a Looper, so code it calls can create a Handler
                // without throwing; each thread prepares only once, which Looper requires.
                Looper.prepare();

                // The install runs off the calling thread, so the dialog stays responsive while it
                // works.
                final boolean success = BootLogoUtils.installBootLogo(context, logoPath);

                // The result is posted back to the Handler's thread, because the dialog and the
                // toast must be touched there.
                handler.post(new Runnable() {

                    public void run() {
                        dialog.dismiss();
                        int messageId = success ? R.string.tst_install_complete
                                : R.string.tst_install_failed;
                        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
                    }

                });
            }

        }.start();
    }

    /**
     * Same pattern as the path-based install, but it saves the currently installed boot logo and
     * reports backup success or failure.
     */
    public static void backupCurrentBootLogo(final Context context) {
        final Handler handler = new Handler();

        final ProgressBarDialog dialog = new ProgressBarDialog(context, DialogTheme.DEFAULT_THEME)
                .setTitle(com.valdaza.dxd2.logo.replacer.R.string.please_wait)
                .showProgressBar(true)
                .setMessage(R.string.dm_performing_backup);

        dialog.show();

        new Thread() {

            public void run() {
                Looper.prepare();

                // Runs on the worker thread; the boolean result only selects which toast is shown.
                final boolean success = BootLogoUtils.backupBootLogo(context);

                handler.post(new Runnable() {

                    public void run() {
                        dialog.dismiss();
                        int messageId = success ? R.string.tst_backup_complete
                                : R.string.tst_backup_failed;
                        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }.start();
    }

    /**
     * Same pattern again, restoring the saved backup and reporting restore success or failure.
     */
    public static void restoreBootLogoBackup(final Context context) {
        final Handler handler = new Handler();

        final ProgressBarDialog dialog = new ProgressBarDialog(context, DialogTheme.DEFAULT_THEME)
                .setTitle(com.valdaza.dxd2.logo.replacer.R.string.please_wait)
                .showProgressBar(true)
                .setMessage(R.string.dm_performing_restore);

        dialog.show();

        new Thread() {

            public void run() {
                Looper.prepare();

                // Runs on the worker thread; as with backup, failure surfaces only as the failure
                // toast.
                final boolean success = BootLogoUtils.restoreBootLogoBackup(context);

                handler.post(new Runnable() {

                    public void run() {
                        dialog.dismiss();
                        int messageId = success ? R.string.tst_restore_complete
                                : R.string.tst_restore_failed;
                        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
                    }
                });

            }

        }.start();
    }

}
