/*
 * No-argument callback invoked when the file list is left.
 */
package com.valdaza.file.manager.filelist;

public interface OnFileListExitListener {
	void onFileListExit();
}
