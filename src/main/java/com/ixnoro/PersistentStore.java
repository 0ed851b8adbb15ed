/*
 * Stores strings by key in a private SharedPreferences file named "preferences" and serves the
 * set, get and delete commands for them. Each handler reads its fields from the command data. Only
 * get replies, passing the stored string back through WebAppInterface.shared flagged as JSON.
 * Unknown command names are ignored.
 */
package com.ixnoro;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistentStore implements CommandListener {
    SharedPreferences mUserPreferences;

    PersistentStore(Context context) {
        mUserPreferences = context.getSharedPreferences("preferences", context.MODE_PRIVATE);
    }

    public void onCommand(String commandName, JSONObject data) {
        if (commandName.equals("deletePersistentData")) {
            onDel(data);
        } else if (commandName.equals("getPersistentData")) {
            onGet(data);
        } else if (commandName.equals("setPersistentData")) {
            onSet(data);
        }
    }

    private void  onDel(JSONObject data) {
        try {
            String key = data.getString("key");
            del(key);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void del(String key) {
        SharedPreferences.Editor editor = mUserPreferences.edit();
        editor.remove(key);
        // commit writes synchronously, so the change is on disk before the handler returns.
        editor.commit();
    }

    private void onGet(JSONObject data) {
        try {
            // A missing key field makes getString throw; the error is only logged and the command
            // gets no reply.
            String key = data.getString("key");
            String getData = get(key);
            Boolean isJSON = true;
            WebAppInterface.shared.finishCommand(data, getData, isJSON);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private String get(String key) {
        // Returns null for a key never set or already deleted, and that null is what onGet sends
        // back.
        return mUserPreferences.getString(key, null);
    }

    private void onSet(JSONObject data) {
        try {
            String key = data.getString("key");
            String string = data.getString("string");
            set(key, string);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void set(String key, String string) {
        SharedPreferences.Editor editor = mUserPreferences.edit();
        editor.putString(key, string);
        editor.commit();
    }
}
