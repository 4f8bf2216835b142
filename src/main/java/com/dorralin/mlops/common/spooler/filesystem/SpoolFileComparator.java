package com.dorralin.mlops.common.spooler.filesystem;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * Comparator to sort spool files by the numeric extension of their names, falling back to the
 * last-modified time when an extension is not a number.
 */
public class SpoolFileComparator extends LastModifiedFileComparator implements Serializable {

    public static final Comparator<File> FS_SPOOLER_COMPARATOR = new SpoolFileComparator();

    @Override
    public int compare(File file1, File file2) {
        try {
            String file1Extension = FilenameUtils.getExtension(file1.getName());
            String file2Extension = FilenameUtils.getExtension(file2.getName());
            // Both extensions must parse as int, e.g. "spool.17" before "spool.120" (17 < 120),
            // where a string sort would put 120 first.
            int file1Timestamp = Integer.parseInt(file1Extension);
            int file2Timestamp = Integer.parseInt(file2Extension);
            return Integer.compare(file1Timestamp, file2Timestamp);
        } catch (NumberFormatException e) {
            // If either extension is not a number, both files are ordered by last-modified time,
            // so numeric and non-numeric names can sort inconsistently.
            return super.compare(file1, file2);
        }
    }
}
