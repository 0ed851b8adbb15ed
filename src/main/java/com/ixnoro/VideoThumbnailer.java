/*
 * Makes square JPEG thumbnails from the start of videos for two commands. Both read filename and
 * size from the command data and take the sync frame closest to time zero with
 * MediaMetadataRetriever. ThumbnailUtils.extractThumbnail then scales and centre-crops that frame
 * to size by size. getVideoThumb replies with a base64 JPEG data URI. saveVideoThumb writes the
 * JPEG to a new uniquely named file and replies with an AssetResult of its name, dimensions and
 * byte size. Every failure replies with "thumbnailFailed".
 */
package com.ixnoro;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class VideoThumbnailer implements CommandListener {

    public void onCommand(String commandName, JSONObject data) {
        if (commandName.equals("getVideoThumb")) {
            getVideoThumb(data);
        } else if (commandName.equals("saveVideoThumb")) {
            saveVideoThumb(data);
        }
    }

    private void getVideoThumb(JSONObject data) {
        Bitmap thumb = getScaledVideoFrame(data);
        if (thumb == null) {
            WebAppInterface.shared.failCommand(data, "thumbnailFailed");
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail, and NO_WRAP below keeps line breaks out of the base64
        // so the data URI stays one unbroken string.
        thumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        String base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        String dataURI = "data:image/jpeg;base64," + base64;
        WebAppInterface.shared.finishCommand(data, dataURI);
    }

    private void saveVideoThumb(JSONObject data) {
        String filename = PathUtils.createUniqueFilename("jpg");
        String filePath = PathUtils.getAbsolutePath(filename);

        FileOutputStream fileOutputStream = null;

        File file = new File(filePath);
        // A name collision fails the command instead of overwriting an existing file.
        if (file.exists()) {
            Log.e("VideoThumbnailer", "File already exists.");
            WebAppInterface.shared.failCommand(data, "thumbnailFailed");
        } else {
            try {
                // The stream is opened before the frame is taken, so a missing frame leaves an
                // empty file, which the IOException branch then deletes.
                fileOutputStream = new FileOutputStream(file);
                Bitmap thumb = getScaledVideoFrame(data);
                if (thumb == null) {
                    // Thrown so that a null frame goes through the same cleanup as a write error.
                    throw new IOException("No video frame.");
                }
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // The size is read after close, so it counts every written byte.
                JSONObject result = AssetResult.create(filename, thumb.getWidth(), thumb.getHeight(),
                        FileUtils.getFileSize(filename));
                WebAppInterface.shared.finishCommand(data, result);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                WebAppInterface.shared.failCommand(data, "thumbnailFailed");
            } catch (IOException e) {
                e.printStackTrace();
                // The stream is closed and the partial file removed before the command fails.
                try {
                    fileOutputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
                file.delete();
                WebAppInterface.shared.failCommand(data, "thumbnailFailed");
            }
        }
    }

    /**
     * Turns any error, such as a missing field or an unreadable video, into null after logging it,
     * so callers only test for null.
     */
    private Bitmap getScaledVideoFrame(JSONObject data) {
        Bitmap bitmap = null;
        try {
            String filename = data.getString("filename");
            String filePath = PathUtils.getAbsolutePath(filename);
            // Used as both width and height; for size 200 the result is 200 by 200 pixels.
            int size = data.getInt("size");
            bitmap = getScaledVideoFrame(filePath, size);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private Bitmap getScaledVideoFrame(String videoFilePath, int size) throws IOException {
        Bitmap fullSizeFrame = getVideoFrame(videoFilePath);
        // extractThumbnail returns null for a null frame, which keeps the null checks in callers
        // meaningful.
        return ThumbnailUtils.extractThumbnail(fullSizeFrame, size, size);
    }

    private Bitmap getVideoFrame(String videoFilePath) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        Bitmap bitmap = null;

        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoFilePath);
            bitmap =  mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }

        return bitmap;
    }
}
