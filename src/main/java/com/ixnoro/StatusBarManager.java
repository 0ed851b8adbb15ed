/*
 * Turns the showStatusBar and hideStatusBar commands into clearing or setting the activity
 * window's fullscreen flag, and posts that change to the activity's UI thread; any other command
 * name does nothing.
 */
package com.ixnoro;

import android.app.Activity;
import android.view.WindowManager;

import org.json.JSONObject;

public class StatusBarManager implements CommandListener {

    Activity mActivity;

    StatusBarManager(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCommand(final String commandName, JSONObject data) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (commandName.equals("showStatusBar")) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                else if (commandName.equals("hideStatusBar")) {
                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
    }
}
