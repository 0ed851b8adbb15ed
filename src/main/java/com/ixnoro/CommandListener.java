/*
 * Callback through which a named command and its JSON payload are delivered.
 */
package com.ixnoro;

import org.json.JSONObject;

public interface CommandListener {
    void onCommand(String commandName, JSONObject data);
}
