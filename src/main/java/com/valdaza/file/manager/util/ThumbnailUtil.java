package com.valdaza.file.manager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileType.Directories;
import com.valdaza.file.manager.util.FileType.FileTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Utility class for getting thumbnails.
 */
public class ThumbnailUtil {

    private static final String TAG = "ThumbnailUtil";

    /** Common AppIcon names in apps */
    private static final String[] COMMON_APPICON_NAMES = { "ic_launcher.png", "app_icon.png",
            "appicon.png", "launcher_icon.png", "launchericon.png", "default_icon.png",
            "main_icon.png", "bt_share.png", "ic_logo.png", "ic_main.png", "ic_launcher_" };

    /**
     * This String[] array contains folder names related to applications. They
     * are in the format: { "folder", "package_name" }. For example: {
     * "romtoolbox", "com.valdaza.liberty.toolboxpro" }
     */
    private static final String[][] APP_FOLDERS = new String[][] {
            { "romtoolbox", "com.valdaza.liberty.toolboxpro" },
            { "romtoolbox", "com.valdaza.liberty.toolbox" },
            { "clockworkmod", "com.koushikdutta.rommanager" },
            { "TitaniumBackup", "com.keramidas.TitaniumBackup" },
            { "TunnyBrowser", "mobi.mgeek.TunnyBrowser" },
            { "SpeedSoftware", "com.speedsoftware.rootexplorer" },
            { "App_Manager", "com.valdaza.liberty.toolboxpro" },
            { "App_Manager", "com.valdaza.liberty.toolbox" },
            { "gospel-library", "org.lds.ldssa" }
    };

    /**
     * Gets the Drawable for the file.
     * 
     * @param ctx Context
     * @param file File
     * @return Drawable for the file
     */
    public static Drawable getThumbnail(Context ctx, File file) {
        String filename = file.getName();
        String ext = FileUtils.getExtension(filename);
        // Only the fields used for choosing an icon are filled in.
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFilename(file.getName());
        fileInfo.setPath(file.getAbsolutePath());
        fileInfo.setExtension(ext);
        fileInfo.setFileType(FileType.getFileType(ext));
        fileInfo.setDirectory(file.isDirectory());
        return getThumbnail(ctx, fileInfo);
    }
    
    /**
     * Gets the Drawable for the file.
     * 
     * @param ctx Context
     * @param fileInfo FileInfo
     * @return Drawable for the file
     */
    public static Drawable getThumbnail(Context ctx, FileInfo fileInfo) {

        Drawable ret = null;
        Resources res = ctx.getResources();
        // Directories are matched by path to a special folder icon. Files are matched by the type
        // stored in fileInfo.
        if (fileInfo.isDirectory()) {
            Directories dir = FileType.getDirectoryType(fileInfo.getPath());
            switch (dir) {
                case EXTERNAL_STORAGE_DIR:
                    ret = res.getDrawable(R.drawable.fb_sdcard);
                    break;
                case DOWNLOAD_DIR:
                    ret = res.getDrawable(R.drawable.fb_download_folder);
                    break;
                case PICTURE_DIR:
                    ret = res.getDrawable(R.drawable.fb_pic_folder);
                    break;
                case MUSIC_DIR:
                    ret = res.getDrawable(R.drawable.fb_audio_folder);
                    break;
                case VIDEO_DIR:
                    ret = res.getDrawable(R.drawable.fb_video_folder);
                    break;
                case DOCUMENTS_DIR:
                    ret = res.getDrawable(R.drawable.fb_doc_folder);
                    break;
                case FONT_DIR:
                    ret = res.getDrawable(R.drawable.fb_font_folder);
                    break;
                case SYSTEM_DIR:
                    ret = res.getDrawable(R.drawable.fb_system_folder);
                    break;
                default:
                    // default folder icon.
                    ret = res.getDrawable(R.drawable.fb_folder);
                    break;
            }
        } else {
            // The file type must not be null, because switching on a null enum throws
            // NullPointerException.
            ret = getIconFromFileType(res, fileInfo.getFileType());
        }
        
        return ret;
    }

    /**
     * Gets a Drawable for the file extension.
     * 
     * @param res Resources
     * @param ext extension of the file
     * @return Drawable for the file extension
     */
    public static Drawable getIconFromExtension(Resources res, String ext) {
        FileTypes type = FileType.getFileType(ext);
        return getIconFromFileType(res, type);
    }
    
    public static Drawable getIconFromFileType(Resources res, FileTypes type) {
        Drawable drawable = null;
        // Any type without its own case, including ones added later, falls to the generic file
        // icon.
        switch (type) {
            case IMAGE:
                drawable = res.getDrawable(R.drawable.fb_image);
                break;
            case VIDEO:
                drawable = res.getDrawable(R.drawable.fb_video);
                break;
            case AUDIO:
                drawable = res.getDrawable(R.drawable.fb_audio);
                break;
            case ZIP:
                drawable = res.getDrawable(R.drawable.fb_zip);
                break;
            case TEXT:
                drawable = res.getDrawable(R.drawable.fb_txt);
                break;
            case WORD_DOC:
                drawable = res.getDrawable(R.drawable.fb_docx);
                break;
            case SPREADSHEET:
                drawable = res.getDrawable(R.drawable.fb_xls);
                break;
            case APK:
                drawable = res.getDrawable(R.drawable.sym_def_app_icon);
                break;
            case SYSTEM:
                drawable = res.getDrawable(R.drawable.fb_system);
                break;
            case FONT:
                drawable = res.getDrawable(R.drawable.fb_font);
                break;
            case WEB:
                drawable = res.getDrawable(R.drawable.fb_web);
                break;
            case TAR:
                drawable = res.getDrawable(R.drawable.fb_tar);
                break;
            case SCRIPT:
                drawable = res.getDrawable(R.drawable.fb_script);
                break;
            case DATABASE:
                drawable = res.getDrawable(R.drawable.fb_database);
                break;
            case PDF:
                drawable = res.getDrawable(R.drawable.fb_pdf);
                break;
            case JAR:
                drawable = res.getDrawable(R.drawable.fb_jar);
                break;
            case RAR:
                drawable = res.getDrawable(R.drawable.fb_rar);
                break;
            default:
                // default file icon.
                drawable = res.getDrawable(R.drawable.fb_file);
                break;
        }
        return drawable;
    }

    /**
     * Loads the specified image from the SD card and creates a Drawable. If it
     * does not work, it will return null.
     * 
     * @param path absolute file path of the image
     * @return Drawable or null
     */
    public static Drawable decodeToDrawable(String path) {
        Drawable d = null;
        
        try {
            // This decodes the image and scales it down in order to prevent out
            // of memory errors.
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight and allocates no pixels.
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bmpFactoryOptions);

            // The ratios scale the image to fit within 64 px. For example, a 1000x600 image gives
            // heightRatio ceil(15.6)=16 and widthRatio ceil(9.4)=10, so inSampleSize is 16. The
            // decoder may round this down to a power of two.
            int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) 64);
            int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) 64);

            // Images of 64 px or less on both sides keep the default sample size of 1.
            if (heightRatio > 1 || widthRatio > 1) {
                if (heightRatio > widthRatio) {
                    bmpFactoryOptions.inSampleSize = heightRatio;
                } else {
                    bmpFactoryOptions.inSampleSize = widthRatio;
                }
            }

            // This must be reset, or the second decode would again return no bitmap.
            bmpFactoryOptions.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, bmpFactoryOptions);
            if (bitmap != null)
                d = new BitmapDrawable(bitmap);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError while loading image: '" + path + "'");
        } catch (Exception e) {
            Log.e(TAG, "Failed loading image: '" + path + "'");
        }

        return d;
    }

    /**
     * Gets the vidio thumbnail of the specified vidio.
     * 
     * @param path absolute file path of the video
     * @return Drawable of the thumbnail, or null below API level 8 or when no frame can be read
     */
    public static Drawable getVidioThumbnail(String path) {
        Drawable d = null;

        // ThumbnailUtils exists only from API 8, so older platforms get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
            if (bitmap != null)
                d = new BitmapDrawable(bitmap);
        }

        return d;
    }

    /**
     * Gets the AppIcon of the specified APK as Drawable.
     * 
     * @param pm PackageManager
     * @param path absolute file path of the APK
     * @return AppIcon or null
     */
    public static Drawable getAppIcon(PackageManager pm, String path) {
        Drawable d = null;
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // A ApplicationInfo read from an archive carries no source paths. Pointing both at the
            // APK lets loadIcon resolve the icon from that file's own resources. This is only done
            // from API 8 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
            }
            try {
                d = appInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OutOfMemoryError while loading icon: '" + path + "'");
            }
        }
        return d;
    }

    /**
     * <p>Extracts the bitmap from the ZipFile entry and returns a Drawable for it.</p>
     * 
     * <p><b>Note:</b>If {@link BitmapFactory#decodeStream(InputStream)} returns null, then
     * #getBitmapFromZip(String, String) returns null.</p>
     * 
     * @param res Resources
     * @param zipFile absolute file path of zip file
     * @param entry entry of the zip file; like "app/res/drawable-hdpi/myImage.png"
     * @return Drawable of the specified ZipEntry or null if getBitmapFromZip(String,String) returns
     *   null
     */
    final public static Drawable getDrawableFromZip(Resources res, String zipFile, String entry) {
        Bitmap bmp = getBitmapFromZip(zipFile, entry);
        // A null bitmap gives null rather than an empty drawable.
        return bmp != null ? new BitmapDrawable(res, bmp) : null;
    }

    /**
     * <p>Extracts the bitmap from the ZipFile entry and returns it.</p>
     * 
     * <p><b>Note:</b>If {@link BitmapFactory#decodeStream(InputStream)} returns null, then
     * #getBitmapFromZip(String, String) returns null.</p>
     * 
     * @param zipFile absolute file path of zip file
     * @param entry entry of the zip file; like "app/res/drawable-hdpi/myImage.png"
     * @return Bitmap of the specified ZipEntry or null if
     *   {@link BitmapFactory#decodeStream(InputStream)} returned null
     */
    final public static Bitmap getBitmapFromZip(String zipFile, String entry) {
        Bitmap bmp = null;
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));

            // Entries are scanned in stream order. Only an exact name match is decoded, and
            // decodeStream reads just that entry's data from zis. With no match the result stays
            // null.
            for (ZipEntry ze; (ze = zis.getNextEntry()) != null;) {
                if (ze.getName().equals(entry)) {
                    bmp = BitmapFactory.decodeStream(zis);
                    break;
                }
            }

            zis.close();
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Error getting bitmap from zipEntry", e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error getting bitmap from zipEntry", e);
        } catch (IOException e) {
            Log.e(TAG, "Error getting bitmap from zipEntry", e);
        } finally {
            try {
                zis.close();
            } catch (NullPointerException npe) {
            } catch (IOException ioe) {
                // Probably never going to be caught here.
            }
        }

        return bmp;
    }

    /**
     * Saves a bitmap to the specified path.
     * 
     * @param bmp Bitmap to save
     * @param filePath filepath to save the bitmap to
     * @return true if the bitmap was saved successfully, otherwise false
     */
    final public static boolean saveBitmapToFile(Bitmap bmp, String filePath) {
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 100 does not affect the output.
            bmp.compress(CompressFormat.PNG, 100, out);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gets a Bitmap from the 'res/drawable-*' directories.
     * 
     * @param zipFile The zip file on your sdcard
     * @param ze The main ZipEntry one wants to extract the icon from.
     *            Probably something like "AndroidManifest.xml".
     * @return Bitmap the AppIcon or null if it couldn't be found
     */
    public static Bitmap getApkIconFromZip(ZipFile zipFile, ZipEntry ze) {
        Bitmap bitmap = null;

        // The contents of ze are themselves read as a zip archive, so ze must hold zip data.
        try (ZipInputStream zis = new ZipInputStream(zipFile.getInputStream(ze))) {
            for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null;) {
                if (zipEntry != null && zipEntry.isDirectory() != true) {
                    String[] zePaths = zipEntry.getName().split("/");
                    // Only entries exactly three path segments deep are considered. For example,
                    // "res/drawable-hdpi/icon.png" splits into "res", "drawable-hdpi" and
                    // "icon.png". The first segment is not checked.
                    if (zePaths.length == 3) {
                        // We don't need images that aren't in the '/res/'
                        // folder
                        String drawableDirName = zePaths[2];
                        // This is a substring match, so the "ic_launcher_" prefix also matches
                        // names such as "ic_launcher_main.png". The first common-name hit returns
                        // immediately, with the stream positioned at that entry.
                        for (String appiconname : COMMON_APPICON_NAMES) {
                            if (drawableDirName.contains(appiconname)) {
                                bitmap = BitmapFactory.decodeStream(zis);
                                return bitmap;
                            }
                        }
                        // "icon.png" is only a fallback. Scanning continues, so a later
                        // common-name entry still wins, and a later "icon.png" replaces an earlier
                        // one.
                        if (drawableDirName.equals("icon.png")) {
                            bitmap = BitmapFactory.decodeStream(zis);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Extracting file: zipEntry is null", e);
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Extracting file: Error opening zip file - FileNotFoundException: ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Extracting file: Error opening zip file - IOException: ", e);
            e.printStackTrace();
        }

        return bitmap;
    }


    /**
     * Gets the AppIcon for the specified @classes.dex file.
     * 
     * @param pm PackageManager
     * @param dexFile @classes.dex file to get the AppIcon from
     * @return AppIcon for the corresponding APK file.
     */
    public static Drawable getAppIconFromDexFile(PackageManager pm, FileInfo dexFile) {
        try {
            String path = "/" + dexFile.getFilename().replace("@classes.dex", "")
                    .replaceAll("@", "/");
            File file = new File(path);
            if (file.exists()) {
                Drawable apkIcon = getAppIcon(pm, path);
                if (apkIcon != null) {
                    // Both casts require BitmapDrawable icons. The APK icon becomes a 40x40 badge
                    // over the 72x72 dex icon.
                    Bitmap src = Bitmap
                            .createScaledBitmap(((BitmapDrawable) apkIcon).getBitmap(), 40, 40, true);
                    Bitmap dex = Bitmap.createScaledBitmap(
                            ((BitmapDrawable) dexFile.getFileIcon()).getBitmap(), 72, 72, true);
                    Bitmap result = drawBitmapOnBitmap(dex, src);
                    return new BitmapDrawable(result);
                }
            }
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "Error getting thumbnail for " + dexFile.getPath());
        }
        return null;
    }

    /**
     * Draws the Drawable of the installed application on the src Drawable and
     * returns a new Drawable.
     * 
     * @param pm PackageManager
     * @param src The original Drawable
     * @param packageName Package name of the application
     * @return Drawable with the application's icon on top of the
     *         original Drawable
     */
    public static Drawable drawAppIconOnDrawable(PackageManager pm, Drawable src,
            String packageName) {
        try {
            // An uninstalled package throws NameNotFoundException, which yields null without
            // logging.
            Drawable appIcon = pm.getApplicationIcon(packageName);
            Bitmap badgeBitmap = Bitmap.createScaledBitmap(
                    ((BitmapDrawable) appIcon).getBitmap(), 40, 40, true);
            Bitmap backgroundBitmap = Bitmap.createScaledBitmap(
                    ((BitmapDrawable) src).getBitmap(), 72, 72, true);
            Bitmap result = drawBitmapOnBitmap(backgroundBitmap, badgeBitmap);
            return new BitmapDrawable(result);
        } catch (NameNotFoundException e) {

        } catch (OutOfMemoryError error) {
            Log.e(TAG, "Error getting thumbnail for " + packageName, error);
        } catch (Exception error) {
            Log.e(TAG, "Error getting thumbnail for " + packageName, error);
        }
        return null;
    }

    /**
     * This retrieves the icon for special directory
     * 
     * @param context Context
     * @param pm PackageManager
     * @param fileInfo FileInfo of the directory
     * @return the special icon or null
     */
    public static Drawable getSpecialIcon(Context context, PackageManager pm, FileInfo fileInfo) {

        // Check for app from list
        if (fileInfo.isDirectory()) {
            // The first row whose folder name matches exactly (case-sensitive) decides. Its result
            // is returned even when null, for example when that package is not installed, so the
            // bin checks below are skipped for these names.
            for (String[] appFolder : APP_FOLDERS) {
                if (fileInfo.getFilename().equals(appFolder[0])) {
                    return drawAppIconOnDrawable(pm, fileInfo.getFileIcon(), appFolder[1]);
                }
            }
        }
        
        // Check for special bin directories
        Drawable minIcon = null;

        if (fileInfo.isDirectory()) {
            
            String path = fileInfo.getPath();
            // Paths must match exactly; a trailing slash or a symlinked path gets no badge.
            if (path.equals("/system/bin") || path.equals("/system/xbin") 
                    || path.equals("/data/bin") || path.equals("/data/local/bin")) {
                minIcon = context.getResources().getDrawable(R.drawable.fb_script);
            } else if (path.equals("/system/app") || path.equals("/data/app") || path.equals("/data/app-private")) {
                minIcon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
            }
            
            if (minIcon != null) {
                try {
                    // The badge drawable and the folder icon must both be BitmapDrawable. The
                    // badge is 40x40 on a 72x72 base.
                    Bitmap badgeBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) minIcon).getBitmap(), 40, 40, true);
                    Bitmap backgroundBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) fileInfo.getFileIcon()).getBitmap(), 72, 72, true);
                    Bitmap result = drawBitmapOnBitmap(backgroundBitmap, badgeBitmap);
                    return new BitmapDrawable(result);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Failed getting icon", e);
                }
            }
        }
        return null;
    }

    /**
     * Draws a Drawable on a Bitmap.
     * 
     * @param res Resources
     * @param bmp Background Bitmap
     * @param drawableId Id of the drawable to draw
     * @return new Bitmap with the Drawable specified on top of the background
     *         Bitmap
     */
    public static Bitmap drawResourceOnBitmap(Resources res, Bitmap bmp, int drawableId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
        // This is a 12288-byte (16 * 768) scratch buffer for decoding.
        options.inTempStorage = new byte[16 * 768];

        // The resource is drawn at its decoded size on top of bmp, cropped to bmp's bounds.
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId, options);
        return drawBitmapOnBitmap(bmp, bitmap);
    }

    /**
     * Draws a Bitmap on another Bitmap.
     * 
     * @param originalBmp Background Bitmap
     * @param bitmap Foreground Bitmap
     * @return New Bitmap with the foreground Bitmap drawn on top of the
     *         background Bitmap
     */
    public static Bitmap drawBitmapOnBitmap(Bitmap originalBmp, Bitmap bitmap) {
        int height = originalBmp.getHeight();
        int width = originalBmp.getWidth();
        
        // Backgrounds taller than 73 px shrink the canvas to 75% on both sides. For example, 96x96
        // becomes 72x72, and 99 becomes 74 because the compound assignment truncates 74.25. The
        // background is still drawn unscaled, so only its top-left part is kept. The 72x72
        // backgrounds built in this class never shrink.
        if (height > 73) {
            height -= height * 0.25;
            width -= width * 0.25;
        }
        Bitmap bmOverlay = Bitmap.createBitmap(width, height, originalBmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(originalBmp, 0, 0, null);
        // The foreground goes at the top-left corner without scaling, so callers size it
        // beforehand. Here that is always 40x40 on 72x72.
        canvas.drawBitmap(bitmap, 0, 0, null);
        return bmOverlay;
    }
}
