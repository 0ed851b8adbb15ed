/*
 * Switches the window's keep-screen-on flag for the web app: "disableIdleTimer" sets
 * FLAG_KEEP_SCREEN_ON so the screen stays awake, and "enableIdleTimer" clears it so the system may
 * sleep again.
 */
package com.ixnoro;

import android.app.Activity;
import android.view.WindowManager;

import org.json.JSONObject;

public class IdleTimerManager implements CommandListener {

    Activity mActivity;

    IdleTimerManager(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCommand(final String commandName, JSONObject data) {
        // The window change is posted to the UI thread whatever thread delivers the command;
        // neither command sends a reply.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (commandName.equals("enableIdleTimer")) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else if (commandName.equals("disableIdleTimer")) {
                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
