/*
 * Orders file entries by extension and puts directories before files in either direction. Two
 * directories or two files are compared by their extension strings, and pairs involving ".."
 * compare as 0.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileUtils;

import java.util.Comparator;

public class FileTypeComparator implements Comparator<FileInfo> {

    private String mDirection;

    public FileTypeComparator(String direction) {
        mDirection = direction;
    }

    @Override
    public int compare(FileInfo f1, FileInfo f2) {
        int result = 0;
        if (!f1.getFilename().equals(".."))
            if (!f2.getFilename().equals("..")) {
                if (f2.isDirectory() && !f1.isDirectory())
                    result = 1;
                else if (f1.isDirectory() && !f2.isDirectory())
                    result = -1;
                else {
                    String filename1 = f1.getFilename().toLowerCase();
                    String filename2 = f2.getFilename().toLowerCase();
                    if (!filename1.equals("..") && !filename2.equals("..")) {
                        // Uses the extension stored on FileInfo when there is one, and otherwise
                        // derives it from the filename through FileUtils.getExtension.
                        String ext1 = f1.getExtension();
                        String ext2 = f2.getExtension();
                        if (ext1 == null)
                            ext1 = FileUtils.getExtension(f1.getFilename());
                        if (ext2 == null)
                            ext2 = FileUtils.getExtension(f2.getFilename());
                        // Extensions are compared with String.compareTo, so case matters and
                        // uppercase sorts before lowercase. Equal extensions give 0, which keeps
                        // the name order from FileSorter's first pass.
                        result = mDirection.equals(FileSorter.DESC) ? ext2.compareTo(ext1) : ext1
                                .compareTo(ext2);
                    }
                }
            }
        return result;
    }
}
