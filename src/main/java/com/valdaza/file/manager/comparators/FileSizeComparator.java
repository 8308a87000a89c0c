/*
 * Orders file entries by the byte count from getFileSize, smallest first for ASC or largest first
 * for DESC. Equal sizes, and any pair involving "..", give 0, which leaves those entries where the
 * earlier name pass put them.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

public class FileSizeComparator implements Comparator<FileInfo> {

    private String mDirection;

    FileSizeComparator(String direction) {
        mDirection = direction;
    }

    @Override
    public int compare(FileInfo f1, FileInfo f2) {
        int result = 0;
        if (!f1.getFilename().equals(".."))
            if (!f2.getFilename().equals("..")) {
                long size1 = f1.getFileSize();
                long size2 = f2.getFileSize();
                // For DESC with size1 = 500 and size2 = 20, f1 gets -1 and goes first.
                if (size1 != size2) {
                    if (mDirection.equals(FileSorter.DESC))
                        result = size1 > size2 ? -1 : 1;
                    else if (mDirection.equals(FileSorter.ASC))
                        result = size1 < size2 ? -1 : 1;
                    else
                        result = 1;
                }
            }
        return result;
    }
}
