/*
 * Orders file entries by last-modified time for FileSorter, oldest first for ASC or newest first
 * for DESC. Equal times, and any pair where either name is "..", give 0, so a stable sort leaves
 * those entries in their earlier order.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

public class FileDateComparator implements Comparator<FileInfo> {

    private String mDirection;

    FileDateComparator(String direction) {
        mDirection = direction;
    }

    @Override
    public int compare(FileInfo f1, FileInfo f2) {
        int result = 0;
        if (!f1.getFilename().equals(".."))
            if (!f2.getFilename().equals("..")) {
                long date1 = f1.getLastModified();
                long date2 = f2.getLastModified();
                // For DESC with date1 = 200 and date2 = 100, the result is -1, so f1 is placed
                // first.
                if (date1 != date2) {
                    if (mDirection.equals(FileSorter.DESC))
                        result = date1 > date2 ? -1 : 1;
                    else if (mDirection.equals(FileSorter.ASC))
                        result = date1 < date2 ? -1 : 1;
                    else
                        result = 1;
                }
            }
        return result;
    }
}
