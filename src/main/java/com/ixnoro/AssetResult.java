/*
 * Builds the JSON object describing a recorded file under the keys filename, width, height and
 * size; if a JSONException occurs it is printed and the partly filled object is still returned.
 */
package com.ixnoro;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetResult {
    public static JSONObject create(String filename, int width, int height, long fileSize) {
        JSONObject assetResult = new JSONObject();
        try {
            assetResult.put("filename", filename);
            assetResult.put("width", width);
            assetResult.put("height", height);
            assetResult.put("size", fileSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return assetResult;
    }
}
