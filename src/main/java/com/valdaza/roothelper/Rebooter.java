/*
 * Maps each reboot or restart choice to a shell command and runs the chosen one with
 * CMDProcessor's su.
 */
package com.valdaza.roothelper;

/** Reboots the device, or restarts a part of it, through the root shell. */
public class Rebooter {

	public enum RebootOption {
		Reboot("reboot"),
		Hot_Reboot("killall system_server"),
		Reboot_Recovery("reboot recovery"),
		// The Droid X family's bootstrap boots into recovery when this file exists.
		Special_Reboot_Recovery("echo 1 > /data/.recovery_mode; sync; reboot"),
		Reboot_Bootloader("reboot bootloader"),
		Shutdown("reboot -p"),
		Restart_Statusbar("killall com.android.systemui");

		private final String mCommand;

		private RebootOption(String command) {
			mCommand = command;
		}
	}

	public static boolean reboot(RebootOption option) {
		// Waits for the command and returns the success of its CommandResult; nothing else is
		// checked.
		return new CMDProcessor().su.runWaitFor(option.mCommand).success();
	}
}
