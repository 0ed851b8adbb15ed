/*
 * Checks runtime permissions and asks for them when any are missing. A check passes only when
 * every listed permission is granted. The status is reported as one of two strings, and
 * requestPermissionsIfNeeded uses that string to decide whether to show the system dialog.
 */
package com.ixnoro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionsUtils {

    /**
     * Stops at the first permission that is not granted; an empty array yields true.
     */
    public static boolean hasPermissionsGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) !=
                PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static String getAuthorizationStatus(Activity activity, String[] permissions) {
        return hasPermissionsGranted(activity, permissions) ? "authorized" : "undetermined";
    }

    public static boolean requestPermissionsIfNeeded(Activity activity,
                                                     String[] permissions,
                                                     int requestCode) {
        boolean shouldShowDialog = false;
        String authorizationStatus = getAuthorizationStatus(activity, permissions);

        if (authorizationStatus.equals("undetermined")) {
            shouldShowDialog = true;
            // The user's answer arrives later in the activity's permission result callback, tagged
            // with requestCode.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        return shouldShowDialog;
    }
}
