/*
 * Wraps one MediaRecorder that records H.264 MPEG-4 video from a surface, plus AAC microphone
 * audio when FeatureFlags.SHOULD_RECORD_AUDIO is set. Callers run prepare, then take the input
 * surface from getSurface to draw frames into, then call start, and finally release, after which
 * the instance cannot be reused. prepare picks the output file and sets the output rotation from
 * the display and sensor orientation.
 */
package com.ixnoro;

import android.app.Activity;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import java.io.IOException;

public class Recorder {

    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;

    private MediaRecorder mMediaRecorder;
    private String mOutputFilename;

    Recorder() {
        mMediaRecorder = new MediaRecorder();
    }

    public void release() {
        Log.i("DHRecorder", "Releasing.");
        mMediaRecorder.release();
        Log.i("DHRecorder", "Released.");
    }

    public void start() {
        Log.i("DHRecorder", "Starting.");
        mMediaRecorder.start();
        Log.i("DHRecorder", "Started.");
    }

    public Surface getSurface() {
        return mMediaRecorder.getSurface();
    }

    /**
     * Sources are set before the output format, and the file, encoders, size and orientation hint
     * after it and before prepare, which is the order MediaRecorder requires.
     */
    public String prepare(Activity activity, Integer sensorOrientation) throws IOException {
        Log.i("DHRecorder", "Preparing.");

        if (FeatureFlags.SHOULD_RECORD_AUDIO) {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // The filename is chosen on the first prepare only, so later prepares on the same instance
        // write to the same file, and that name is what is returned.
        if (mOutputFilename == null || mOutputFilename.isEmpty()) {
            mOutputFilename = PathUtils.createUniqueFilename("mp4");
        }

        String outputFilePath = PathUtils.getAbsolutePath(mOutputFilename);

        mMediaRecorder.setOutputFile(outputFilePath);
        mMediaRecorder.setVideoEncodingBitRate((int)Limits.MAX_VIDEO_BITRATE_IN_BITS_PER_SECOND);
        mMediaRecorder.setVideoFrameRate(30);
        // The frame size comes from VideoSize, which gives 1280 by 720.
        mMediaRecorder.setVideoSize(VideoSize.getWidth(), VideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        if (FeatureFlags.SHOULD_RECORD_AUDIO) {
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        setMediaRecorderOrientationHint(activity, sensorOrientation);
        mMediaRecorder.prepare();
        Log.i("DHRecorder", "Prepared.");

        return mOutputFilename;
    }

    /**
     * Looks up the hint from the display rotation. A sensor at 90 degrees with the display at
     * ROTATION_90 gives 0, and a sensor at 270 with ROTATION_0 gives 270. Other sensor values, or
     * a null activity, leave the hint unset.
     */
    private void setMediaRecorderOrientationHint(Activity activity, Integer sensorOrientation) {
        if (activity != null) {
            final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);

            final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);

            final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            switch (sensorOrientation) {
                case SENSOR_ORIENTATION_DEFAULT_DEGREES:
                    mMediaRecorder.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation));
                    break;

                case SENSOR_ORIENTATION_INVERSE_DEGREES:
                    mMediaRecorder.setOrientationHint(INVERSE_ORIENTATIONS.get(rotation));
                    break;
            }
        }
    }
}
