/*
 * Handles only the openURL command. It parses the url field and starts a view intent on the held
 * activity, so the system picks an app to open it.
 */
package com.ixnoro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class URLManager implements CommandListener {
    Activity mActivity;

    public URLManager(Activity activity) {
        mActivity = activity;
    }

    public void onCommand(String commandName, JSONObject data) {
        if (commandName.equals("openURL")) {
            try {
                // A missing url field is logged and nothing opens.
                String urlString = data.getString("url");
                Uri url = Uri.parse(urlString);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
                mActivity.startActivity(browserIntent);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
