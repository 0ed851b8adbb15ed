/*
 * Resolves file names against the app's external files directory, the one folder that the file
 * commands work in. init must run with a Context before getDocumentsFolder or getAbsolutePath,
 * since both read sContext.
 */
package com.ixnoro;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class PathUtils {
  private static Context sContext;

  public static void init(Context context) {
    sContext = context;
  }

  // The app-specific directory on external storage.
  public static String getDocumentsFolder() {
    return sContext.getExternalFilesDir(null).getAbsolutePath();
  }

  public static String createUniqueFilename(String ext) {
    // Example: ext "mp4" gives a random UUID followed by ".mp4".
    return UUID.randomUUID().toString() + "." + ext;
  }

  // Throws IllegalArgumentException if the filename resolves to a location outside the documents folder.
  public static String getAbsolutePath(String filename) {
    String documentsFolder = PathUtils.getDocumentsFolder();
    String absolutePath = documentsFolder + "/" + filename;
    try {
      String basePath = new File(documentsFolder).getCanonicalPath();
      String resolvedPath = new File(absolutePath).getCanonicalPath();
      // Both paths are made canonical, so ".." and symbolic links are resolved before the prefix
      // test. "a/../b.mp4" passes, and "../b.mp4" throws. "." names the folder itself and also
      // throws, because the separator after the base path is required.
      if (!resolvedPath.startsWith(basePath + File.separator)) {
        throw new IllegalArgumentException("Filename resolves outside the documents folder: " + filename);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to resolve filename: " + filename, e);
    }
    // The path is returned in its non-canonical form, built from the name exactly as given.
    return absolutePath;
  }
}
