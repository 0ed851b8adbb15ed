/*
 * Returns the size in bytes of a file in the documents folder; a name that resolves outside that
 * folder gives 0, as File.length does for a missing file.
 */
package com.ixnoro;

import java.io.File;

public class FileUtils {

    static public long getFileSize(String filename) {
        String absoluteFilePath;
        try {
            absoluteFilePath = PathUtils.getAbsolutePath(filename);
        } catch (IllegalArgumentException e) {
            return 0L;
        }
        File file = new File(absoluteFilePath);
        return file.length();
    }
}
