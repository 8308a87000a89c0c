/*
 * Starts sh or su as a child process, writes one command line and an exit to its stdin, and
 * collects stdout and stderr as text. It returns them, with the exit value, in a CommandResult.
 * The sh and su fields differ only in which program they start.
 */
package com.valdaza.roothelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs shell commands: {@link #sh} as the app, {@link #su} as root. Each runWaitFor starts its own
 * shell process, so building a CMDProcessor is cheap.
 */
public class CMDProcessor {

	public final SH sh = new SH("sh");
	public final SH su = new SH("su");

	public static class SH {

		private final String mShell;

		SH(String shell) {
			mShell = shell;
		}

		/**
		 * Hands the command line to the shell on its stdin and waits for it to end. Both streams are
		 * read to the end before waiting, so large output cannot block the process.
		 */
		public CommandResult runWaitFor(String command) {
			try {
				Process process = Runtime.getRuntime().exec(mShell);
				final InputStream errStream = process.getErrorStream();
				final ByteArrayOutputStream err = new ByteArrayOutputStream();
				// stderr is drained on its own thread while this thread drains stdout, so neither
				// pipe can fill up and stall the shell.
				Thread errReader = new Thread() {
					public void run() {
						readFully(errStream, err);
					}
				};
				errReader.start();
				OutputStream in = process.getOutputStream();
				try {
					// The trailing exit makes the shell end after the command, so the reads below
					// reach end of stream.
					in.write((command + "\nexit\n").getBytes("UTF-8"));
					in.close();
				} catch (IOException e) {
					// The shell ended before reading its input; its output and exit value still tell.
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				readFully(process.getInputStream(), out);
				errReader.join();
				return new CommandResult(process.waitFor(), out.toString("UTF-8"), err.toString("UTF-8"));
			} catch (IOException e) {
				// If the shell cannot be started or the wait is interrupted, the exit value is -1,
				// stdout is null and stderr holds the exception text.
				return new CommandResult(-1, null, e.toString());
			} catch (InterruptedException e) {
				return new CommandResult(-1, null, e.toString());
			}
		}
	}

	private static void readFully(InputStream in, ByteArrayOutputStream out) {
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		} catch (IOException e) {
			// What was read so far is kept.
		}
	}

	/** A shell's exit value and output; empty output is null. */
	public static class CommandResult {

		public final int exit_value;
		public final String stdout;
		public final String stderr;

		CommandResult(int exit_value, String stdout, String stderr) {
			this.exit_value = exit_value;
			// Empty output is stored as null, so callers test for null, not for an empty string.
			this.stdout = stdout == null || stdout.length() == 0 ? null : stdout;
			this.stderr = stderr == null || stderr.length() == 0 ? null : stderr;
		}

		public boolean success() {
			return exit_value == 0;
		}
	}

	/** Wraps a path in single quotes so the shell passes it on literally: a'b becomes 'a'\''b'. */
	static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}
}
