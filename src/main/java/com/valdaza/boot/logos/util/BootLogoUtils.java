/*
 * Finds which known device the app runs on, maps it to a logo manifest URL and a raw block-device
 * path, and copies images to and from that path with dd under root. Device detection tries
 * Build.DEVICE first, then a device code saved in the default shared preferences under
 * KEY_BUILD_DEVICE. Install, backup and restore all reduce to one copy routine,
 * installBootLogo(source, target). Install writes a downloaded image to the partition, backup
 * copies the partition to logo_backup.img under the external storage folder, and restore copies it
 * back. A missing device, path or source file makes these return false without running any
 * command.
 */
package com.valdaza.boot.logos.util;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.file.manager.Constants;
import com.valdaza.roothelper.CMDProcessor;

import java.io.File;

public class BootLogoUtils {

	public static final String ROMTOOLBOX_DIRECTORY = Constants.EXTERNAL_STORAGE + "/romtoolbox";

	public static final String BOOT_LOGO_DIRECTORY = ROMTOOLBOX_DIRECTORY + "/boot_logos";

	public static final String BOOT_LOGO_BACKUP_PATH = BOOT_LOGO_DIRECTORY + "/logo_backup.img";

	public static final String KEY_BUILD_DEVICE = "boot_logo_confirmed_device";

	public final static String LOGO_INSTALL_COMMAND = "dd if=\"%s\" of=\"%s\" bs=4096";

	public final static String HTC_THUNDERBOLT_LOGOPATH = "/dev/block/mmcblk0p19";
	public final static String MOTOROLA_DROIDX_LOGOPATH = "/dev/block/mmcblk1p10";

	/**
	 * Each constant pairs a display name with the Build.DEVICE code that identifies it, and
	 * getSupportedDevice matches on that code only.
	 */
	public enum SupportedDevice {
		// @formatter:off
		HTC_Thunderbolt("HTC Thunderbolt", "mecha"),
		Droid_X("Droid X", "cdma_shadow"),
		Droid_2("Droid 2", "cdma_droid2"),
		Droid_World_Edition("Droid 2 World Edition", "cdma_droid2we"),
		Milestone_2("Milestone 2", "umts_milestone2");
		// @formatter:on

		private String name;

		private String device;

		SupportedDevice(String name, String buildDevice) {
			this.name = name;
			this.device = buildDevice;
		}

		public String getName() {
			return name;
		}

		public String getBuildDevice() {
			return device;
		}

	}

	/**
	 * The argument must be non-null, since switching on a null enum throws NullPointerException.
	 * Every current constant maps to one of two manifests, and all but HTC_Thunderbolt share the
	 * MOTORALA_DROIDX one.
	 */
	public static final String getManifestURL(SupportedDevice supportedDevice) {
		String manifestURL = null;
		switch (supportedDevice) {
			case HTC_Thunderbolt:
				manifestURL = BootLogoManifestReader.HTC_THUNDERBOLT_MANIFEST;
				break;

			case Droid_X:
			case Droid_2:
			case Droid_World_Edition:
			case Milestone_2:
				manifestURL = BootLogoManifestReader.MOTORALA_DROIDX_MANIFEST;
				break;
		}
		return manifestURL;
	}

	/**
	 * Returns null when neither source matches, and isDeviceSupported and getLogoPath treat that
	 * as unsupported.
	 */
	public static final SupportedDevice getSupportedDevice(Context context) {
		SupportedDevice supportedDevice = null;

		// let's try Build
		for (SupportedDevice supportedDevice_test : SupportedDevice.values()) {
			if (supportedDevice_test.getBuildDevice().equals(Build.DEVICE)) {
				supportedDevice = supportedDevice_test;
				break;
			}
		}

		// let's try the device we saved
		if (supportedDevice == null) {
			String confirmedDevice = PreferenceManager.getDefaultSharedPreferences(context).getString(
					KEY_BUILD_DEVICE, null);
			if (confirmedDevice != null) {
				for (SupportedDevice supportedDevice_test : SupportedDevice.values()) {
					if (supportedDevice_test.getBuildDevice().equals(confirmedDevice)) {
						supportedDevice = supportedDevice_test;
						break;
					}
				}
			}
		}

		return supportedDevice;
	}

	public static final boolean isDeviceSupported(Context context) {
		return (getSupportedDevice(context) != null);
	}

	/**
	 * A null device gives a null path rather than an exception, which then makes installBootLogo
	 * return false.
	 */
	public static final String getLogoPath(SupportedDevice supportedDevice) {
		String logoPath = null;
		if (supportedDevice != null) {
			switch (supportedDevice) {
				case HTC_Thunderbolt:
					logoPath = HTC_THUNDERBOLT_LOGOPATH;
					break;

				case Droid_X:
				case Droid_2:
				case Droid_World_Edition:
				case Milestone_2:
					logoPath = MOTOROLA_DROIDX_LOGOPATH;
					break;
			}
		}
		return logoPath;
	}

	/**
	 * logoPath is the image to write, and the target partition comes from the detected device.
	 */
	public static final boolean installBootLogo(Context context, String logoPath) {
		return installBootLogo(logoPath, getLogoPath(getSupportedDevice(context)));
	}

	/**
	 * Copies logoPath onto bootLogoPath as root. For example, source /sdcard/a.img and target
	 * /dev/block/x produce dd if="/sdcard/a.img" of="/dev/block/x" bs=4096. The source must pass
	 * File.exists, and backup relies on that check also passing for the block device it reads.
	 */
	public static final boolean installBootLogo(String logoPath, String bootLogoPath) {
		boolean installSucceeded = false;
		if (logoPath != null && bootLogoPath != null) {
			File logoFile = new File(logoPath);
			if (logoFile.exists()) {
				String command = String.format(LOGO_INSTALL_COMMAND, shellEscape(logoPath), shellEscape(bootLogoPath));
				Log.i("BootLogoUtils", "command: " + command);
				CMDProcessor cmdProcessor = new CMDProcessor();
				// If plain dd fails, the same command is retried through busybox, and the result
				// is that of the second attempt alone.
				if (!cmdProcessor.su.runWaitFor(command).success()) {
					command = String.format("busybox " + LOGO_INSTALL_COMMAND, shellEscape(logoPath),
							shellEscape(bootLogoPath));
					installSucceeded = cmdProcessor.su.runWaitFor(command).success();
				} else {
					installSucceeded = true;
				}
			}
		}
		return installSucceeded;
	}

	// Escapes a path for use inside a double-quoted root shell argument
	private static String shellEscape(String path) {
		// Backslashes are doubled first, so the backslashes added for the other characters are not
		// doubled again. $ and backtick are escaped because double quotes still expand them. For
		// example, a"b becomes a\"b.
		return path.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	public static final boolean backupBootLogo(Context context) {
		return backupBootLogo(getSupportedDevice(context));
	}

	/**
	 * Reads the partition into BOOT_LOGO_BACKUP_PATH, overwriting any earlier backup. The folder
	 * is created first because dd writes only the file, not missing directories.
	 */
	public static final boolean backupBootLogo(SupportedDevice supportedDevice) {
		File backupFile = new File(BOOT_LOGO_BACKUP_PATH);
		File backupFolder = backupFile.getParentFile();
		if (!backupFolder.exists())
			backupFolder.mkdirs();

		return installBootLogo(getLogoPath(supportedDevice), BOOT_LOGO_BACKUP_PATH);
	}

	public static final boolean restoreBootLogoBackup(Context context) {
		// Returns false when no backup exists yet, because installBootLogo checks that the source
		// file exists.
		return installBootLogo(BOOT_LOGO_BACKUP_PATH, getLogoPath(getSupportedDevice(context)));
	}

	public static final boolean restoreBootLogoBackup(SupportedDevice supportedDevice) {
		return installBootLogo(BOOT_LOGO_BACKUP_PATH, getLogoPath(supportedDevice));
	}

}
