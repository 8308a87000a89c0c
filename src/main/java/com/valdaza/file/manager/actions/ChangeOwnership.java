/*
 * Builds a dialog that changes a file's owner and group as root. showDialog lists fixed system ids
 * followed by the uids of installed apps, and preselects the file's current uid and gid. On
 * confirmation it runs the change on a worker thread: remount read-write, chown, chgrp, remount
 * read-only, then read the permissions back. The worker reports the outcome through a Handler,
 * which dismisses the dialog and shows either a toast or an error dialog. Each id is a map holding
 * a numeric string under "value" and a name under "name". mIds holds that list, and its indexes
 * are the spinners' positions.
 */
package com.valdaza.file.manager.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.dialogs.SimpleDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.roothelper.Commands;
import com.valdaza.roothelper.Permissions;
import com.valdaza.roothelper.Remounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ChangeOwnership {
	
	private Context mContext;
	private Dialog mDialog;
	private FileInfo mFileInfo;
	
	private ImageView titleIcon;
	private TextView titleText;
	private ProgressBar progressBar;
	private TextView messageText;
	private Spinner ownerSpin, groupSpin;
	private Button positiveButton, neutralButton, negativeButton;
	
	private final static String TAG = "ChangeOwnership";
	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";
	
	/**
	 * Index i here is item i of both spinners, since both adapters are built from listItems, which
	 * getListItems fills in the same order.
	 */
	private List<HashMap<String, String>> mIds;
	
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILED = 1;
	
	//  This is used to handle the messages from threads and update the ui
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SUCCESS :
					mDialog.dismiss();
					Toast.makeText(mContext, R.string.tst_success_ownership, Toast.LENGTH_LONG).show();
					break;
					
				case MSG_FAILED :
					mDialog.dismiss();
					new SimpleDialog(mContext, MainUtil.getDialogTheme())
							.setTitle(R.string.dt_error)
							.setIcon(R.drawable.tb_ownership)
							.setMessage(R.string.dm_set_ownership_error)
							.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					break;
			}
		}
	};

	/**
	 * Only stores the inputs; nothing is shown until showDialog is called.
	 */
	public ChangeOwnership(Context context, FileInfo fileInfo) {
		mContext = context;
		mFileInfo = fileInfo;
	}
	
	public void showDialog() {
		mDialog = new Dialog(mContext, MainUtil.getDialogTheme());
		mDialog.setContentView(R.layout.fb_change_owner);
		
		titleIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
		titleText = (TextView) mDialog.findViewById(R.id.dialog_title);
		progressBar = (ProgressBar) mDialog.findViewById(R.id.dialog_progress);
		messageText = (TextView) mDialog.findViewById(R.id.dialog_message);
		ownerSpin = (Spinner) mDialog.findViewById(R.id.spinOwner);
		groupSpin = (Spinner) mDialog.findViewById(R.id.spinGroup);
		positiveButton = (Button) mDialog.findViewById(R.id.positive_dialog_button);
		neutralButton = (Button) mDialog.findViewById(R.id.neutral_dialog_button);
		negativeButton = (Button) mDialog.findViewById(R.id.negative_dialog_button);
		
		titleIcon.setImageResource(R.drawable.tb_ownership);
		titleText.setText(mFileInfo.getFilename());
		messageText.setText(R.string.dm_set_ownership);
		
		neutralButton.setVisibility(View.GONE);
		mDialog.findViewById(R.id.btn2_divider).setVisibility(View.GONE);
		
		mIds = getAllIds();
		
		String[] listItems = getListItems(mIds);
		
		// Position 0 is root, which stays selected when no entry matches the file's id.
		int ownerPos = 0;
		int groupPos = 0;
		
		String uid = mFileInfo.getUid();
		String gid = mFileInfo.getGid();
		
		// An entry matches on either its numeric value or its name, because the file's uid and gid
		// strings may be in either form; later matches overwrite earlier ones, so duplicated
		// entries resolve to the last index.
		for (int i = 0; i < mIds.size(); i++) {
			HashMap<String, String> hm = mIds.get(i);
			if (hm.get(KEY_VALUE).equals(gid) || hm.get(KEY_NAME).equals(gid))
				groupPos = i;
			
			if (hm.get(KEY_VALUE).equals(uid) || hm.get(KEY_NAME).equals(uid))
				ownerPos = i;
		}
		
		// One adapter serves both spinners, so owner and group choose from the same list.
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, listItems);
		arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		ownerSpin.setAdapter(arrAdapter);
		ownerSpin.setSelection(ownerPos);
		
		groupSpin.setAdapter(arrAdapter);
		groupSpin.setSelection(groupPos);
		
		// The positive button is labelled cancel and only dismisses; the negative button, labelled
		// OK, starts the change.
		positiveButton.setText(mContext.getString(R.string.db_cancel));
		negativeButton.setText(mContext.getString(R.string.db_ok));
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						// Names, not numbers, are passed to chown and chgrp, for example "app_57"
						// for uid 10057 or "sdcard_rw" for 1015.
						String owner = mIds.get(ownerSpin.getSelectedItemPosition()).get(KEY_NAME);
						String group = mIds.get(groupSpin.getSelectedItemPosition()).get(KEY_NAME);
						
						// The path is remounted read-write so the change can land on a read-only
						// mount, and it is remounted read-only afterwards regardless of how it was
						// mounted before.
						Remounter.remount(mFileInfo.getPath(), "rw");
						Commands.chown(mFileInfo.getPath(), owner);
						Commands.chgrp(mFileInfo.getPath(), group);
						Remounter.remount(mFileInfo.getPath(), "ro");
						
						// The permissions are read back to verify the change, since the results of
						// chown and chgrp are not checked.
						Permissions.Permission perm = Permissions.getPermission(mFileInfo.getPath());
						
						if (perm != null) {
							
							String gid = perm.getGid();
							String uid = perm.getUid();
							
							// FileInfo takes the read-back ids before the comparison, so it
							// reflects the file's actual state even when the change is reported as
							// failed.
							mFileInfo.setGid(gid);
							mFileInfo.setUid(uid);
							
							// Success needs exact string equality with the chosen names, e.g.
							// owner "system" and group "sdcard_rw"; a numeric read-back such as
							// "1000" counts as a failure.
							if (gid.equals(group) && uid.equals(owner)) {
								Log.i(TAG, "owner.group: " + owner + "." + group);
								mHandler.sendEmptyMessage(MSG_SUCCESS);
							} else {
								Log.i(TAG, "Failed to set gid and/or uid");
								mHandler.sendEmptyMessage(MSG_FAILED);
							}
						} else {
							Log.i(TAG, "Failed getting permission info for " + mFileInfo.getPath());
							mHandler.sendEmptyMessage(MSG_FAILED);
						}
					}
				}.start();
				
			}
		});
		
		mDialog.show();
	}
	
	/**
	 * Each item has the form "value: name", e.g. "1015: sdcard_rw"; an empty ids list gives an
	 * empty array.
	 */
	public String[] getListItems(List<HashMap<String, String>> ids) {
		String[] listItems = new String[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			String name = ids.get(i).get(KEY_NAME);
			String value = ids.get(i).get(KEY_VALUE);
			listItems[i] = value + ": " + name;
		}
		return listItems;
	}

	/**
	 * System ids come first and app ids after them, and this order fixes the spinner positions
	 * that showDialog and the worker rely on.
	 */
	public List<HashMap<String, String>> getAllIds() {
		List<HashMap<String, String>> ids = new ArrayList<HashMap<String, String>>();
		ids.addAll(getSystemIds());
		ids.addAll(getAppIds());
		return ids;
	}
	
	public List<HashMap<String, String>> getAppIds() {
		List<HashMap<String, String>> ids = new ArrayList<HashMap<String, String>>();
		List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pi : packs) {        	
        	int appUid = pi.applicationInfo.uid;
        	// skip reserved system uids and anything below the first app uid
        	if (appUid <= 1017 && appUid >= 1000 
        			|| appUid < 10000) continue;
			
        	// An app uid 10057 becomes name "app_57" with value "10057", the offset being taken
        	// from the first app uid 10000.
        	String id_name = "app_" + (appUid - 10000);
        	String id_value = Integer.toString(appUid);
        	
        	// The linear scan drops packages whose uid is already listed, as with packages sharing
        	// a user id, so each uid appears once.
        	boolean addToList = true;
        	for (HashMap<String, String> map : ids) {
        		String value = map.get(KEY_VALUE);
        		if (value.equals(id_value)) {
        			addToList = false;
        			break;
        		}
        	}
        	
        	if (addToList) {
	        	HashMap<String, String> id = new HashMap<String, String>();
	        	id.put(KEY_VALUE, id_value);
	        	id.put(KEY_NAME, id_name);
	        	ids.add(id);
        	}
        }
        
        // Only the app ids are sorted, by value as a string; the system ids keep their insertion
        // order.
        Collections.sort(ids, new ValueComparator());
        
        return ids;
	}

	/**
	 * A fixed table of well-known Android ids, returned in the order they are added and not
	 * sorted.
	 */
	public List<HashMap<String, String>> getSystemIds() {
		List<HashMap<String, String>> ids = new ArrayList<HashMap<String, String>>();
        
        HashMap<String, String> id = new HashMap<String, String>();
        id.put(KEY_VALUE, "0");
        id.put(KEY_NAME, "root");
        ids.add(id);
        
        HashMap<String, String> id1 = new HashMap<String, String>();
        id1.put(KEY_VALUE, "1000");
        id1.put(KEY_NAME, "system");
        ids.add(id1);
        
        HashMap<String, String> id2 = new HashMap<String, String>();
        id2.put(KEY_VALUE, "1001");
        id2.put(KEY_NAME, "radio");
        ids.add(id2);
        
        HashMap<String, String> id3 = new HashMap<String, String>();
        id3.put(KEY_VALUE, "1002");
        id3.put(KEY_NAME, "bluetooth");
        ids.add(id3);
        
        HashMap<String, String> id4 = new HashMap<String, String>();
        id4.put(KEY_VALUE, "1003");
        id4.put(KEY_NAME, "graphics");
        ids.add(id4);
        
        HashMap<String, String> id5 = new HashMap<String, String>();
        id5.put(KEY_VALUE, "1004");
        id5.put(KEY_NAME, "input");
        ids.add(id5);
        
        HashMap<String, String> id6 = new HashMap<String, String>();
        id6.put(KEY_VALUE, "1005");
        id6.put(KEY_NAME, "audio");
        ids.add(id6);
        
        HashMap<String, String> id7 = new HashMap<String, String>();
        id7.put(KEY_VALUE, "1006");
        id7.put(KEY_NAME, "camera");
        ids.add(id7);
        
        HashMap<String, String> id8 = new HashMap<String, String>();
        id8.put(KEY_VALUE, "1007");
        id8.put(KEY_NAME, "log");
        ids.add(id8);
        
        HashMap<String, String> id9 = new HashMap<String, String>();
        id9.put(KEY_VALUE, "1008");
        id9.put(KEY_NAME, "compass");
        ids.add(id9);
        
        HashMap<String, String> id10 = new HashMap<String, String>();
        id10.put(KEY_VALUE, "1009");
        id10.put(KEY_NAME, "mount");
        ids.add(id10);
        
        HashMap<String, String> id11 = new HashMap<String, String>();
        id11.put(KEY_VALUE, "1010");
        id11.put(KEY_NAME, "wifi");
        ids.add(id11);
        
        HashMap<String, String> id12 = new HashMap<String, String>();
        id12.put(KEY_VALUE, "1011");
        id12.put(KEY_NAME, "adb");
        ids.add(id12);
        
        HashMap<String, String> id13 = new HashMap<String, String>();
        id13.put(KEY_VALUE, "1012");
        id13.put(KEY_NAME, "install");
        ids.add(id13);
        
        HashMap<String, String> id14 = new HashMap<String, String>();
        id14.put(KEY_VALUE, "1013");
        id14.put(KEY_NAME, "media");
        ids.add(id14);
        
        HashMap<String, String> id15 = new HashMap<String, String>();
        id15.put(KEY_VALUE, "1014");
        id15.put(KEY_NAME, "dhcp");
        ids.add(id15);
        
        HashMap<String, String> id16 = new HashMap<String, String>();
        id16.put(KEY_VALUE, "1015");
        id16.put(KEY_NAME, "sdcard_rw");
        ids.add(id16);
        
        HashMap<String, String> id17 = new HashMap<String, String>();
        id17.put(KEY_VALUE, "1015");
        id17.put(KEY_NAME, "sdcard_rw");
        ids.add(id17);
        
        HashMap<String, String> id18 = new HashMap<String, String>();
        id18.put(KEY_VALUE, "1016");
        id18.put(KEY_NAME, "vpn");
        ids.add(id18);
        
        HashMap<String, String> id19 = new HashMap<String, String>();
        id19.put(KEY_VALUE, "1017");
        id19.put(KEY_NAME, "keystore");
        ids.add(id19);
        
        HashMap<String, String> id20 = new HashMap<String, String>();
        id20.put(KEY_VALUE, "2000");
        id20.put(KEY_NAME, "shell");
        ids.add(id20);
        
        HashMap<String, String> id21 = new HashMap<String, String>();
        id21.put(KEY_VALUE, "2001");
        id21.put(KEY_NAME, "cache");
        ids.add(id21);
        
        HashMap<String, String> id22 = new HashMap<String, String>();
        id22.put(KEY_VALUE, "2002");
        id22.put(KEY_NAME, "diag");
        ids.add(id22);
        
        HashMap<String, String> id23 = new HashMap<String, String>();
        id23.put(KEY_VALUE, "3001");
        id23.put(KEY_NAME, "net_bt_admin");
        ids.add(id23);
        
        HashMap<String, String> id24 = new HashMap<String, String>();
        id24.put(KEY_VALUE, "3002");
        id24.put(KEY_NAME, "net_bt");
        ids.add(id24);
        
        HashMap<String, String> id25 = new HashMap<String, String>();
        id25.put(KEY_VALUE, "3003");
        id25.put(KEY_NAME, "inet");
        ids.add(id25);
        
        HashMap<String, String> id26 = new HashMap<String, String>();
        id26.put(KEY_VALUE, "3004");
        id26.put(KEY_NAME, "net_raw");
        ids.add(id26);
        
        HashMap<String, String> id27 = new HashMap<String, String>();
        id27.put(KEY_VALUE, "3005");
        id27.put(KEY_NAME, "net_admin");
        ids.add(id27);
        
        HashMap<String, String> id28 = new HashMap<String, String>();
        id28.put(KEY_VALUE, "9998");
        id28.put(KEY_NAME, "misc");
        ids.add(id28);
        
        HashMap<String, String> id29 = new HashMap<String, String>();
        id29.put(KEY_VALUE, "9999");
        id29.put(KEY_NAME, "nobody");
        ids.add(id29);
        
        return ids;
	}
	
	/**
	 * The comparison is a plain string comparison: it follows numeric order for values of equal
	 * length, but "100000" sorts before "10001".
	 */
	class ValueComparator implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> hm1, HashMap<String, String> hm2) {
			return hm1.get(KEY_VALUE).compareTo(hm2.get(KEY_VALUE));
		}
	}
}
