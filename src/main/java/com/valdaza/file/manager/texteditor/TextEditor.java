/*
 * Opens the file named by the launching intent's data path, reads it on a background thread and
 * shows it in an editable text field, tracking whether the text differs from what was last loaded
 * or saved. Worker threads never touch views directly: they store results in fields and post
 * messages to mHandler, which updates the title, text and progress on the main thread. Files
 * larger than MAX_BYTES are loaded only up to MAX_LINES lines, and AndroidManifest.xml is decoded
 * to XML first, so both are forced into view mode. Saving writes directly when the path is
 * writable and otherwise goes through root commands, remounting the path read-write and restoring
 * the original mode, owner and group afterwards.
 */
package com.valdaza.file.manager.texteditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.util.AndroidXMLDecompress;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.Prefs;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.valdaza.quickaction.ActionItem;
import com.valdaza.quickaction.QuickAction3D;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Permissions;
import com.valdaza.roothelper.Permissions.Permission;
import com.valdaza.roothelper.Remounter;

import java.io.File;
import java.io.IOException;

public class TextEditor extends Activity implements OnClickListener {

    /**
     * What codes for mHandler; each loading or saving thread sends a result message and then
     * MSG_DISMISS_PROGRESS, and a Handler delivers them in that order.
     */
    private static final int MSG_SET_TEXT = 0, MSG_DISMISS_PROGRESS = 1, MSG_SAVE_COMPLETE = 2;

    public static final String KEY_TEXT_EDITOR_MODE = "text_editor_mode";
    public static final String VIEW_MODE = "view_mode";
    public static final String EDIT_MODE = "edit_mode";
    /**
     * 75 KB, which is 76800 bytes; a larger file is read only up to MAX_LINES lines and opened in
     * view mode.
     */
    public static final int MAX_BYTES = 75 * 1024;
    public static final int MAX_LINES = 1000;
    private static final String TAG = "TextEditor";

    /**
     * mTextChanged is true while the field differs from mFileContents; mExitOnSave makes a
     * successful save also finish the activity.
     */
    private boolean mSaveBackup, mTextChanged, mLoadPartialFile, mExitOnSave;
    private ProgressBar mProgress;
    private ImageButton mMenuBtn, mSaveBtn;
    private ImageView mTitleIcon;
    private TextView mTitleText;
    private ProgressDialog mPbarDialog;
    private EditText mTextField;
    private String mTextEditorMode;
    /**
     * Text last loaded or successfully saved, used by the watcher as the baseline for detecting
     * unsaved edits.
     */
    private String mFileContents;
    private long mFileLength;
    private Drawable mThumbnail;
    private float mTextSize;
    private Prefs mPrefs;
    private File mFile;

    /**
     * Created while the activity is constructed on the main thread, so messages from the worker
     * threads are handled on the main thread, where views may be changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SET_TEXT:
                mTextField.setText(mFileContents);
                // The watcher is attached only after the loaded text is set, so filling the field
                // does not mark the file as changed.
                mTextField.addTextChangedListener(mTextWatcher);
                break;
            case MSG_DISMISS_PROGRESS:
                if (mPbarDialog != null) {
                    mPbarDialog.dismiss();
                }
                setProgress(false);
                break;
            case MSG_SAVE_COMPLETE:
                boolean saved = msg.getData().getBoolean("saved");
                if (saved) {
                    mTextChanged = false;
                    mTitleText.setText(mFile.getName());
                    // Resetting the baseline to the saved text means a later edit back to this
                    // text clears the changed flag.
                    mFileContents = mTextField.getText().toString();
                    Toast.makeText(getApplicationContext(), getString(R.string.tst_saved_file, mFile.getName()), Toast.LENGTH_SHORT).show();
                    // Set by the save-on-exit prompt; if the save fails the activity stays open
                    // with the edits intact.
                    if (mExitOnSave) {
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.tst_failed_saving, mFile.getName()), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        };
    };

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The first edit marks the file changed and prefixes the title with "* ".
            if (!mTextChanged) {
                mTextChanged = true;
                mTitleText.setText("* " + mFile.getName());
            } else {
                // Later edits clear the mark once the text equals the baseline again, e.g. typing
                // one character and deleting it.
                if (mFileContents.equals(mTextField.getText().toString())) {
                    mTextChanged = false;
                    mTitleText.setText(mFile.getName());
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so the layout is inflated
        // with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.Theme_Holo_NoActionBar);
        } else {
            setTheme(R.style.Theme_Black_NoTitleBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_text_editor);
        Uri uri = getIntent().getData();
        if (uri != null && uri.getPath() != null) {
            mFile = new File(uri.getPath());
        } else {
            Log.d(TAG, "getData() is null");
            noFileError();
            // Returning is needed because finish does not stop onCreate, and the views below would
            // otherwise be set up for a missing file.
            return;
        }
        if (!FileUtils.fileExists(uri.getPath())) {
            Log.d(TAG, mFile + " is not a file or does not exist");
            noFileError();
            return;
        }
        mTextField = (EditText) findViewById(R.id.text_field);
        mTitleIcon = (ImageView) findViewById(R.id.text_editor_icon);
        mTitleText = (TextView) findViewById(R.id.text_editor_label);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mSaveBtn = (ImageButton) findViewById(R.id.text_editor_save);
        mMenuBtn = (ImageButton) findViewById(R.id.text_editor_more);
        mTextField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mTextField.setSingleLine(false);
        mPrefs = new Prefs(this);
        mSaveBackup = mPrefs.getBoolean("fb_save_backup_on_file_edit", false);
        mFileLength = mFile.length();
        // For example a 100 KB file is 102400 bytes, above 76800, so only its first lines are
        // loaded.
        mLoadPartialFile = mFileLength > MAX_BYTES;
        Bundle extras = getIntent().getExtras();
        // Edit mode is the default only for files loaded in full that are not AndroidManifest.xml.
        mTextEditorMode = (!mLoadPartialFile && !mFile.getName().equals("AndroidManifest.xml")) ? EDIT_MODE : VIEW_MODE;
        mTextSize = 16;
        mTextField.setTextSize(mTextSize);
        if (extras != null) {
            String textEditorMode = extras.getString(KEY_TEXT_EDITOR_MODE);
            // The extra can only switch to view mode; it never enables editing of a file the rules
            // above put in view mode.
            if (textEditorMode != null && textEditorMode.equals(VIEW_MODE)) {
                mTextEditorMode = VIEW_MODE;
            }
        }
        mThumbnail = ThumbnailUtil.getThumbnail(getApplicationContext(), mFile);
        mTitleIcon.setImageDrawable(mThumbnail);
        mTitleText.setText(mFile.getName());
        mSaveBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        // In view mode the save button is hidden and the field disabled, so no save can start from
        // this screen.
        if (mTextEditorMode.equals(VIEW_MODE)) {
            mSaveBtn.setVisibility(View.GONE);
            mTextField.setEnabled(false);
        }
        loadFile(mFile);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before API level 5 the platform does not call onBackPressed, so the first back key press
        // is routed to it by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        // Unsaved edits bring up the save prompt, dialog id 0; otherwise the activity simply
        // finishes.
        if (mTextChanged) {
            showDialog(0);
        } else {
            finish();
        }
    }

    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            // The managed dialog is built once per id and reused by showDialog; being
            // non-cancelable, it closes only through Yes or No.
            return new SimpleDialog(this, MainUtil.getDialogTheme()).setIcon(mThumbnail).setTitle(mFile.getName())
                    .setCancelable(false).setCanceledOnTouchOutside(false)
                    .setMessage(getString(R.string.dm_prompt_savefile, mFile.getName()))
                    .setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes saves with mExitOnSave set, so the activity finishes in mHandler
                            // only after a successful save.
                            mExitOnSave = true;
                            doSave();
                            dialog.dismiss();
                        }

                    }).setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }

                    }).create();
        }
        return null;
    }

    private void noFileError() {
        Toast.makeText(getApplicationContext(), getString(R.string.tst_no_file_found), Toast.LENGTH_LONG).show();
        finish();
    }

    private void setProgress(boolean show) {
        // The visibility checks keep repeated calls from restarting the appear or disappear
        // animation.
        if (show && mProgress.getVisibility() != View.VISIBLE) {
            mProgress.setVisibility(View.VISIBLE);
            Animation appear = AnimationUtils.loadAnimation(getBaseContext(), R.anim.appear);
            mProgress.startAnimation(appear);
        } else if (!show && mProgress.getVisibility() != View.GONE) {
            Animation disappear = AnimationUtils.loadAnimation(getBaseContext(), R.anim.disappear);
            mProgress.setAnimation(disappear);
            disappear.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bar is set to GONE only when the disappear animation ends, so it stays
                    // visible while fading out.
                    mProgress.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });
            disappear.start();
        }
    }

    private void loadFile(final File file) {
        mPbarDialog = new ProgressDialog(this);
        mPbarDialog.setTitle(getString(R.string.please_wait));
        mPbarDialog.setMessage("Reading " + mFile.getName());
        // Cancelling closes the dialog only; the reading thread keeps running and still posts its
        // messages.
        mPbarDialog.setCancelable(true);
        mPbarDialog.show();
        setProgress(true);
        new Thread() {
            public void run() {
                boolean openFileNormally = true;
                // Binary manifests are decoded to readable XML first
                if (mFile.getName().equals("AndroidManifest.xml")) {
                    try {
                        // If decoding throws, openFileNormally stays true and the manifest is read
                        // as plain text instead.
                        mFileContents = AndroidXMLDecompress.parseAndroidManifest(mFile.getAbsolutePath());
                        openFileNormally = false;
                    } catch (IOException e) {
                    }
                }
                if (openFileNormally) {
                    mFileContents = openFile(mFile, MAX_BYTES, MAX_LINES);
                }
                // The text is set before the progress is dismissed, since the handler processes
                // these two messages in the order sent.
                mHandler.sendEmptyMessage(MSG_SET_TEXT);
                mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
            };
        }.start();
    }

    public static String openFile(File file, int maxBytes, int maxLines) {
        String output;
        // Readable files are read through FileUtils; otherwise the same content is fetched with
        // the root helper commands head or cat.
        if (FileUtils.canRead(file.getAbsolutePath())) {
            // Above maxBytes only the first maxLines lines are read, so large files never load in
            // full.
            if (file.length() > maxBytes) {
                output = FileUtils.readFile(file, maxLines);
                if (output != null) {
                    return output;
                }
            } else {
                output = FileUtils.readFile(file);
                if (output != null) {
                    return output;
                }
            }
        } else {
            if (file.length() > maxBytes) {
                output = Commands.head(file, maxLines);
                if (output != null) {
                    return output;
                }
            } else {
                output = Commands.cat(file);
                if (output != null) {
                    return output;
                }
            }
        }
        // Any read that returns null ends here, so callers always get a string, empty on failure.
        return "";
    }

    public static boolean saveFile(Context context, File file, String fileContents) {
        boolean saved = false;
        // A direct write is tried first when the path is writable.
        if (FileUtils.canWrite(file.getAbsolutePath())) {
            saved = FileUtils.createNewFile(file, fileContents);
        }
        if (!saved) {
            // Write to a temp file in app storage, then copy it over the target with root
            File dataDir = context.getFilesDir();
            if (dataDir.isDirectory()) {
                dataDir.mkdirs();
            }
            // When the direct write is skipped or fails, the content goes to a temp file in app
            // storage named after the target plus ".tmp", and the result is that of copying it
            // over the target.
            File temp = new File(dataDir, file.getName() + ".tmp");
            FileUtils.createNewFile(temp, fileContents);
            saved = Commands.copyFile(temp, file);
            // The temp file is deleted whether or not the copy succeeded.
            temp.delete();
        }
        return saved;
    }

    private void onMenuClicked() {
        QuickAction3D menu = new QuickAction3D(this);
        int sel = getResources().getColor(R.color.fb_color_sel);
        float w = MainUtil.convertDpToPixel(32, this);
        menu.setImageSize(w, w);
        menu.setTextSize(18);
        ActionItem textSize = new ActionItem();
        textSize.setTitle("Text Size:");
        textSize.setEnabled(false);
        textSize.setTextSize(20);
        // The header item sits at position 0 and is disabled, so the size items occupy positions 1
        // to 5.
        menu.addActionItem(textSize);
        ActionItem size9 = new ActionItem();
        size9.setTitle("9 pt");
        size9.setTextGravity(Gravity.RIGHT);
        // Each size item is drawn in the selection color when it matches the current size and
        // white otherwise; this colouring is computed each time the menu opens.
        size9.setTextColor(mTextSize == 9 ? sel : Color.WHITE);
        menu.addActionItem(size9);
        ActionItem size12 = new ActionItem();
        size12.setTitle("12 pt");
        size12.setTextGravity(Gravity.RIGHT);
        size12.setTextColor(mTextSize == 12 ? sel : Color.WHITE);
        menu.addActionItem(size12);
        ActionItem size14 = new ActionItem();
        size14.setTitle("14 pt");
        size14.setTextGravity(Gravity.RIGHT);
        size14.setTextColor(mTextSize == 14 ? sel : Color.WHITE);
        menu.addActionItem(size14);
        ActionItem size16 = new ActionItem();
        size16.setTitle("16 pt");
        size16.setTextGravity(Gravity.RIGHT);
        size16.setTextColor(mTextSize == 16 ? sel : Color.WHITE);
        menu.addActionItem(size16);
        ActionItem size18 = new ActionItem();
        size18.setTitle("18 pt");
        size18.setTextGravity(Gravity.RIGHT);
        size18.setTextColor(mTextSize == 18 ? sel : Color.WHITE);
        menu.addActionItem(size18);
        menu.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction3D source, int pos, int actionId) {
                // Positions 1 to 5 map to 9, 12, 14, 16 and 18 pt; any other position leaves
                // mTextSize unchanged before it is reapplied.
                switch (pos) {
                case 1:
                    mTextSize = 9;
                    break;
                case 2:
                    mTextSize = 12;
                    break;
                case 3:
                    mTextSize = 14;
                    break;
                case 4:
                    mTextSize = 16;
                    break;
                case 5:
                    mTextSize = 18;
                    break;
                }
                mTextField.setTextSize(mTextSize);
            }

        });
        menu.show(mMenuBtn);
    }

    private void doSave() {
        setProgress(true);
        new Thread() {

            public void run() {
                Looper.prepare();
                String fileContents = mTextField.getText().toString();
                String path = mFile.getAbsolutePath();
                // The backup sits next to the file with ".bak" appended, e.g. notes.txt becomes
                // notes.txt.bak.
                File backup = new File(path + ".bak");
                boolean saved;
                // Writable paths are backed up and saved without remounting.
                if (FileUtils.canWrite(path)) {
                    if (mSaveBackup) {
                        FileUtils.copyFile(mFile, backup);
                    }
                    saved = saveFile(TextEditor.this, mFile, fileContents);
                } else {
                    // Remount read-write and restore the original permissions afterwards
                    Remounter.remount(path, "rw");
                    Permission perm = Permissions.getPermission(path);
                    if (mSaveBackup) {
                        Commands.copy(mFile, backup);
                    }
                    saved = saveFile(TextEditor.this, mFile, fileContents);
                    // The permission is reapplied after saving so the rewritten file keeps its
                    // earlier mode and ownership; a missing uid or gid is skipped.
                    if (perm != null) {
                        Commands.chmod(path, perm.getMode());
                        if (perm.getUid() != null) {
                            Commands.chown(path, perm.getUid());
                        }
                        if (perm.getGid() != null) {
                            Commands.chgrp(path, perm.getGid());
                        }
                    }
                    // The path is remounted read-only again after the save, whether or not the
                    // save succeeded.
                    Remounter.remount(path, "ro");
                }
                Message msg = mHandler.obtainMessage(MSG_SAVE_COMPLETE);
                Bundle data = new Bundle();
                // The result travels in the message bundle so mHandler can update the title and
                // baseline only on success.
                data.putBoolean("saved", saved);
                msg.setData(data);
                mHandler.sendMessage(msg);
                mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
            };

        }.start();
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity against the two buttons registered in onCreate.
        if (view == mSaveBtn) {
            doSave();
        } else if (view == mMenuBtn) {
            onMenuClicked();
        }
    }

}
