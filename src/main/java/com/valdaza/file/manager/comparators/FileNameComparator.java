/*
 * Orders file entries by name without regard to case, and can place directories before files.
 * FileSorter uses it alone for name sorts and as the first pass before size, date and type sorts.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

public class FileNameComparator implements Comparator<FileInfo> {

    private String mDirection;
    private boolean mListFoldersFirst;

    FileNameComparator(String direction, boolean listFoldersFirst) {
        mDirection = direction;
        mListFoldersFirst = listFoldersFirst;
    }

    @Override
    public int compare(FileInfo f1, FileInfo f2) {
        int result = 0;

        if (!f1.getFilename().equals(".."))
            if (!f2.getFilename().equals("..")) {
                // Folder placement is settled before names are compared and ignores direction, so
                // in NAME_DESC the folders still come first.
                if (mListFoldersFirst) {
                    if (f2.isDirectory() && !f1.isDirectory())
                        return 1;
                    else if (f1.isDirectory() && !f2.isDirectory())
                        return -1;
                }
                // Lowercasing makes "B.txt" and "a.txt" compare as "b.txt" and "a.txt", so with
                // ASC the "a.txt" entry sorts first.
                String filename1 = f1.getFilename().toLowerCase();
                String filename2 = f2.getFilename().toLowerCase();
                if (!filename1.equals("..") && !filename2.equals(".."))
                    result = mDirection.equals(FileSorter.DESC) ? filename2
                            .compareTo(filename1) : filename1.compareTo(filename2);
            }
        return result;
    }
}
