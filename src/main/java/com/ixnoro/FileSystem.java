/*
 * Handles the web app's file deletion and free-space commands against the app's documents folder,
 * resolving names through PathUtils so that only files inside that folder are touched.
 */
package com.ixnoro;

import android.os.StatFs;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSystem implements CommandListener {

    // ---- CommandListener ----------------------------------------------------------------------

    @Override
    public void onCommand(String commandName, JSONObject data) {
        if (commandName.equals("deleteFile")) {
            try {
                String filename = data.getString("filename");
                // A filename that resolves outside the documents folder throws
                // IllegalArgumentException, which is only logged; the result of the deletion is
                // ignored and this command gets no reply.
                String absoluteFilePath = PathUtils.getAbsolutePath(filename);
                File file = new File(absoluteFilePath);

                file.delete();
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        else if (commandName.equals("getFreeDiskSpace")) {
            long freeDiskSpaceInBytes = getFreeDiskSpace();
            float freeDiskSpaceInMegabytes = freeDiskSpaceInBytes / 1024L / 1024L;

            Log.i("DHFileSystem", "Free disk space: " + freeDiskSpaceInMegabytes + "MB");

            JSONObject callbackData = new JSONObject();
            try {
                callbackData.put("freeDiskSpace", freeDiskSpaceInBytes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WebAppInterface.shared.finishCommand(data, callbackData);
        }
    }

    private long getFreeDiskSpace() {
        StatFs stat = new StatFs(PathUtils.getDocumentsFolder());
        // Gives the bytes free to the app: for example, 1000 available blocks of 4096 bytes give
        // 4,096,000. The reply carries bytes, and the megabyte figure is only logged.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
