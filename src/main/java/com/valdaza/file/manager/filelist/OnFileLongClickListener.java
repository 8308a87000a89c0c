/*
 * Callback handed the long-pressed row's view and its FileInfo.
 */
package com.valdaza.file.manager.filelist;

import android.view.View;

public interface OnFileLongClickListener {
	void onFileLongClick(View view, FileInfo fileInfo);
}
