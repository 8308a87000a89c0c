/*
 * A plain list of constants with no fields or behaviour; their meaning comes from the code that
 * matches on them.
 */
package com.valdaza.file.manager.actions;

/**
 * What a long-click menu entry or the action button bar does with the chosen file(s).
 */
public enum FileAction {
	Open_With, Open_Dir, Copy, Delete, Move, Rename, Bookmark, Send, Extract, Archive, Properties,
	Set_Permissions, Set_Ownership, Create_Shortcut, Copy_Multiple, Move_Multiple
}
