/*
 * Single-method callback that receives the BookmarkDatabase.Bookmark that was clicked.
 */
package com.valdaza.file.manager.bookmarks;

public interface OnBookmarkClickListener {
	void OnBookmarkClick(BookmarkDatabase.Bookmark bookmark);
}
