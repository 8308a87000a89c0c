/*
 * Callback handed the clicked row's view and its FileInfo.
 */
package com.valdaza.file.manager.filelist;

import android.view.View;

public interface OnFileClickListener {
	void onFileClicked(View view, FileInfo fileInfo);
}
