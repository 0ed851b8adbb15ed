/*
 * Shows local videos in a native VideoView inside a container that starts hidden. It is driven by
 * commands that all run on the UI thread. showVideoPreview and hideVideoPreview toggle the
 * container, and loadVideo sets the file. playVideo focuses the player before starting playback:
 * it hides the view above, and shows the done button and media controls. The done button calls
 * blur, which pauses and returns to the preview layout. mVideoPath remembers the current source,
 * so loading the same file again does nothing.
 */
package com.ixnoro;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewController implements CommandListener, View.OnClickListener {

    private Activity mActivity;
    private VideoView mVideoView;
    private MediaController mMediaControls;
    private FrameLayout mVideoContainer;
    private View mAboveView;
    private ImageButton mVideoDoneButton;
    private String mVideoPath;

    VideoViewController(Activity activity, View aboveView) {
        mActivity = activity;
        mAboveView = aboveView;

        // The activity's layout must already hold these three ids.
        mVideoView = activity.findViewById(R.id.videoView);

        mVideoDoneButton = activity.findViewById(R.id.videoDoneButton);
        mVideoDoneButton.setOnClickListener(this);
        // One MediaController is reused; it is attached only while the player is focused.
        mMediaControls = new MediaController(mActivity);

        mVideoContainer = activity.findViewById(R.id.videoContainer);
        mVideoContainer.setVisibility(View.INVISIBLE);
    }

    public void onCommand(final String commandName, final JSONObject data) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (commandName.equals("showVideoPreview")) {
                    mVideoContainer.setVisibility(View.VISIBLE);
                } else if (commandName.equals("hideVideoPreview")) {
                    mVideoContainer.setVisibility(View.INVISIBLE);
                    unloadVideo();
                } else if (commandName.equals("loadVideo")) {
                    loadVideo(data);
                } else if (commandName.equals("playVideo")) {
                    focus();
                    mVideoView.start();
                }
            }
        });
    }

    private void loadVideo(JSONObject data) {
        try {
            String filename = data.getString("filename");
            String path = PathUtils.getAbsolutePath(filename);
            // Setting the same path again would reset the video, so a repeated loadVideo of the
            // current file keeps its position.
            if (!path.equals(mVideoPath)) {
                setVideoPath(path);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void focus() {
        mVideoContainer.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE frees the above view's space for the player.
        mAboveView.setVisibility(View.GONE);
        mVideoDoneButton.setVisibility(View.VISIBLE);
        mVideoView.setMediaController(mMediaControls);
        mVideoContainer.requestFocus();
    }

    /**
     * Keeps the container visible and undoes focus: it pauses, detaches and hides the controls,
     * and shows the above view again.
     */
    private void blur() {
        mVideoContainer.setVisibility(View.VISIBLE);
        mVideoView.pause();
        mVideoDoneButton.setVisibility(View.INVISIBLE);
        mVideoView.setMediaController(null);
        mMediaControls.hide();
        mAboveView.setVisibility(View.VISIBLE);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.videoDoneButton) {
            blur();
        }
    }

    private void setVideoPath(String path) {
        mVideoPath = path;
        mVideoView.setVideoPath(path);
        // Seek to 100 ms so a frame is shown.
        mVideoView.seekTo(100);
    }

    private void unloadVideo() {
        // Loads the bundled black video instead of clearing the view. Since mVideoPath becomes
        // this URI, the next loadVideo of any file reloads it, even the file just shown.
        String blackVideoPath = "android.resource://" + mActivity.getPackageName() + "/" + R.raw.black;
        setVideoPath(blackVideoPath);
    }
}
