/*
 * Uploads one file at a time from the documents folder as a multipart request built with Ion, and
 * reports progress and the server's JSON reply back to the web app. Every command, progress
 * report, completion and timeout runs on the handler's thread, so mPendingUpload, the timeout
 * runnable and mTimeoutOccurred are only touched there. A timer that restarts on each progress
 * report cancels a stalled upload, and the completion callback uses mTimeoutOccurred to tell a
 * timeout from an abort. finishCommand and failCommand both run cleanupRequest, which returns the
 * object to idle for the next upload.
 */
package com.ixnoro;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader implements CommandListener {

    private Activity mActivity;
    /**
     * Non-null from the moment the request starts until its command is answered; while it is set,
     * a second uploadFile fails with "concurrentUpload".
     */
    private Future<Response<JsonObject>> mPendingUpload;

    private Handler mHandler;

    private Runnable mTimeoutRunnable;
    /**
     * Set only by the timeout runnable just before it cancels, so the resulting
     * CancellationException is reported as "timeout" instead of "abort"; cleanupRequest clears it.
     */
    private Boolean mTimeoutOccurred;

    // Upload is cancelled if no progress is reported within this time.
    static final long TIMEOUT_IN_SECONDS = 20;

    public FileUploader(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        mPendingUpload = null;
        mTimeoutRunnable = null;
        mTimeoutOccurred = false;
    }

    // ---- CommandListener ----------------------------------------------------------------------

    public void onCommand(final String commandName, final JSONObject data) {
        // Posting keeps command handling on the same thread as the progress, completion and
        // timeout callbacks, so the fields are never touched from two threads.
        mHandler.post(new Runnable() {
            public void run() {
                if (commandName.equals("abortFileUpload")) {
                    abortFileUpload(data);
                }
                else if (commandName.equals("uploadFile")) {
                    uploadFile(data);
                }
            }
        });
    }

    // ---- Internal

    private void abortFileUpload(JSONObject data) {
        if (null == mPendingUpload) {
            Log.i("DHFileUploader", "No file upload in progress to abort.");
            return;
        }
        // The completion callback reports the resulting CancellationException as "abort" because
        // mTimeoutOccurred is false; this abort command itself gets no reply.
        mPendingUpload.cancel();
    }

    private void uploadFile(final JSONObject data) {
        try {
            // At most one upload runs at a time, and mPendingUpload is the only guard.
            if (null != mPendingUpload) {
                // Leave the upload in progress and its timer untouched.
                WebAppInterface.shared.failCommand(data, "concurrentUpload");
                return;
            }

            // Started before the input is read; every early failure below goes through
            // failCommand, whose cleanupRequest stops this timer again.
            restartTimeoutTimer();

            // Create the request for ion.
            final String url = data.getString("url");
            Builders.Any.B builder = Ion.with(mActivity).load(url);

            // Set multipart file data.
            String filename = data.getString("filename");
            String absoluteFilePath;
            try {
                absoluteFilePath = PathUtils.getAbsolutePath(filename);
            } catch (IllegalArgumentException e) {
                // A path outside the documents folder and a missing file are both reported as
                // "fileNotFound".
                failCommand(data, "fileNotFound");
                return;
            }
            File file = new File(absoluteFilePath);

            if (!file.exists()) {
                failCommand(data, "fileNotFound");
                return;
            }
            builder.setMultipartFile("asset", file);

            // Set custom headers.
            JSONObject headers = data.optJSONObject("headers");
            // Headers and fields are optional: optJSONObject gives null for a missing or
            // non-object value, and that section is skipped.
            if (null != headers) {
                Iterator<String> headersIt = headers.keys();
                while (headersIt.hasNext()) {
                    String name = headersIt.next();
                    String value = headers.getString(name);
                    builder.addHeader(name, value);
                }
            }

            // Set multi-part parameter data.
            JSONObject fields = data.optJSONObject("fields");
            if (null != fields) {
                Iterator<String> fieldsIt = fields.keys();
                while (fieldsIt.hasNext()) {
                    String name = fieldsIt.next();
                    String value = fields.getString(name);
                    builder.setMultipartParameter(name, value);
                }
            }

            // Add progress callback.
            builder.uploadProgress(new ProgressCallback() {
                public void onProgress(final long uploaded, final long total) {
                    // Need to use thread, as the progress callback happens off of our thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            Log.i("DHFileUploader", "Upload progress " + uploaded + " / " + total + " B");
                            // Each progress report pushes the timeout back a full 20 seconds, so
                            // only an upload that stalls that long is cancelled.
                            restartTimeoutTimer();
                            // Only the uploaded byte count is sent to the web app; the total is
                            // just logged.
                            WebAppInterface.shared.triggerEvent("uploadProgress", uploaded);
                        }
                    });
                }
            });

            // Add complete callback and start the request.
            mPendingUpload = builder
                    .asJsonObject()
                    .withResponse();

            // The future is stored before the callback is attached, and the callback only posts to
            // the handler, so completion is handled after uploadFile returns and always sees
            // mPendingUpload set.
            mPendingUpload.setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(final Exception e, final Response<JsonObject> response) {
                    // Need to use thread, as the callback happens off of our thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            // A CancellationException becomes "timeout" or "abort" depending on
                            // mTimeoutOccurred, and any other exception becomes "connection".
                            // Without an exception, status 200 answers with the reply body, and
                            // any other status fails with its code as text (for example, 404 gives
                            // "404").
                            if (null != e) {
                                String error = "connection";
                                if (e instanceof CancellationException) {
                                    if (mTimeoutOccurred) {
                                        error = "timeout";
                                    } else {
                                        error = "abort";
                                    }
                                } else {
                                    e.printStackTrace();
                                }
                                failCommand(data, error);
                            } else {
                                int statusCode = response.getHeaders().code();
                                if (statusCode == 200) {
                                    try {
                                        JsonObject complete = response.getResult();
                                        // Ion's Gson JsonObject is serialised to text and parsed
                                        // into the org.json JSONObject that WebAppInterface takes;
                                        // a parse failure is reported as "connection".
                                        Gson gson = new Gson();
                                        String completeString = gson.toJson(complete);
                                        JSONObject jsonObject = new JSONObject(completeString);
                                        finishCommand(data, jsonObject);
                                    } catch (JSONException exception) {
                                        exception.printStackTrace();
                                        failCommand(data, "connection");
                                    }
                                } else {
                                    Log.i("DHFileUploader", "Failed with status code " + statusCode);
                                    failCommand(data, Integer.toString(statusCode));
                                }
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // Reached when "url" or "filename" is missing or another JSON read throws; failCommand
            // also stops the timer started above.
            failCommand(data, "jsonError");
            e.printStackTrace(); // Bad url, etc.
        }
    }

    private void finishCommand(JSONObject originalCommandData, JSONObject callbackData) {
        cleanupRequest();
        WebAppInterface.shared.finishCommand(originalCommandData, callbackData);
    }

    private void failCommand(JSONObject originalCommandData, String callbackErrorString) {
        cleanupRequest();
        WebAppInterface.shared.failCommand(originalCommandData, callbackErrorString);
    }

    private void cleanupRequest() {
        // Resetting all three pieces of state lets the next uploadFile start, and keeps a leftover
        // timer from cancelling it.
        mPendingUpload = null;
        mTimeoutOccurred = false;
        stopTimeoutTimer();
    }

    private void stopTimeoutTimer() {
        if (null != mTimeoutRunnable) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
    }

    private void restartTimeoutTimer() {
        stopTimeoutTimer();

        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // A timer that outlives its upload does nothing beyond logging.
                if (null == mPendingUpload) {
                    Log.e("DHFileUploader", "Timeout occurred but no upload is in progress.");
                    return;
                }
                mTimeoutOccurred = true;
                mPendingUpload.cancel();
            }
        };
        // 20 seconds × 1000 = 20000 ms.
        long timeoutInMilliseconds = TIMEOUT_IN_SECONDS * 1000;
        mHandler.postDelayed(mTimeoutRunnable, timeoutInMilliseconds);
    }
}
