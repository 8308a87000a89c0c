/*
 * Callback for a long press; gets the BookmarkList and its pressed bookmark.
 */
package com.valdaza.file.manager.bookmarks;

public interface OnBookmarkLongClickListener {
	void OnBookmarkLongClick(BookmarkList list, BookmarkDatabase.Bookmark bookmark);
}
