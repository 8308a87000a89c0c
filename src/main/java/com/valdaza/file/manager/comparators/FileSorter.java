/*
 * Sorts a list of file entries in place for one SortTypes value by running this package's
 * comparators through Collections.sort. The size, date and type orders first sort by name and then
 * by the chosen key. Collections.sort is stable, so entries with equal keys stay in name order.
 * Folders-first placement comes from the name comparator and, for SIZE_DESC and the date orders,
 * from a final regrouping pass.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileSorter {

    public enum SortTypes {
        NAME_ASC, NAME_DESC, SIZE_ASC, SIZE_DESC, DATE_ASC, DATE_DESC, TYPE_ASC, TYPE_DESC
    };

    public static final String ASC = "asc";
    public static final String DESC = "desc";

    private SortTypes mSortType;
    /**
     * Stays false when the one-argument constructor is used, so folders are then mixed in with
     * files.
     */
    private boolean mListFoldersFirst;

    public FileSorter(SortTypes type) {
        mSortType = type;
    }

    public FileSorter(SortTypes type, boolean listFoldersFirst) {
        mSortType = type;
        mListFoldersFirst = listFoldersFirst;
    }

    /**
     * Reorders the given list itself, so callers must pass a modifiable list.
     */
    public void sort(List<FileInfo> list) {
        switch (mSortType) {
            case NAME_ASC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                break;
            case NAME_DESC:
                Collections.sort(list, new FileNameComparator(DESC, mListFoldersFirst));
                break;
            case SIZE_ASC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileSizeComparator(ASC));
                break;
            case SIZE_DESC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileSizeComparator(DESC));
                // Folders carry size 0, so they are moved back to the top as in the DATE cases.
                if (mListFoldersFirst)
                    relistFoldersFirst(list);
                break;
            case DATE_ASC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                // The date pass sorts folders and files together by time, which undoes the folder
                // grouping from the name pass, so the grouping is rebuilt afterwards.
                Collections.sort(list, new FileDateComparator(ASC));
                if (mListFoldersFirst)
                    relistFoldersFirst(list);
                break;
            case DATE_DESC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileDateComparator(DESC));
                if (mListFoldersFirst)
                    relistFoldersFirst(list);
                break;
            case TYPE_ASC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileTypeComparator(ASC));
                break;
            case TYPE_DESC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileTypeComparator(DESC));
                break;
        }
    }

    /**
     * Rebuilds the list as its directories followed by its files, working from a copy. Each group
     * keeps its current relative order, so the preceding sort still holds within each group.
     */
    public static void relistFoldersFirst(List<FileInfo> list) {
        LinkedList<FileInfo> fileList = new LinkedList<FileInfo>();
        fileList.addAll(list);
        list.clear();
        for (FileInfo fih : fileList)
            if (fih.isDirectory())
                list.add(fih);
        for (FileInfo fih : fileList)
            if (fih.isFile())
                list.add(fih);
    }
}
