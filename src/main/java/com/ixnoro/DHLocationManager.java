/*
 * Answers the web app's location commands through the Google Play services fused location
 * provider. onCommand sends each command to a permission-status check or to getLocation.
 * getLocation holds at most one waiting command in mPendingCommandData and either fails it at once
 * or hands off to requestLocation. requestLocation replies from the last known fix, or starts a
 * one-update request kept in mLocationRequest that onLocationChanged answers and clears. The
 * hosting activity must call start and stop with its lifecycle and pass location permission
 * results to notifyPermissionsChanged, because getLocation returns without a reply while the
 * permission prompt is showing.
 */
package com.ixnoro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONException;
import org.json.JSONObject;

public class DHLocationManager implements
        CommandListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private Activity mActivity;
    private GoogleApiClient mGoogleApiClient;
    /**
     * The command waiting for a location reply, or null when nothing is waiting; notifySuccess and
     * notifyFailure both answer it and reset it to null.
     */
    private JSONObject mPendingCommandData;
    /**
     * Non-null only while a one-update request is outstanding with the provider; it blocks
     * duplicate requests in requestLocation and tells onConnected what to register again.
     */
    private LocationRequest mLocationRequest;

    /**
     * Location access is judged on the fine location permission alone, both for the reported
     * status and for the permission prompt.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    DHLocationManager(Activity activity) {
        mActivity = activity;

        // The client is not connected here; start must run before getLocation can get past its
        // isConnected check, and this object receives the connection callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
    }

    public void start() {
        mGoogleApiClient.connect();
    }

    // An outstanding update is removed here and asked for again in onConnected, so the waiting
    // command is still answered once the client connects again.
    public void stop() {
        if (null != mLocationRequest) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

    /**
     * Runs after the location permission prompt closes; requestLocation then answers the waiting
     * command with a fix, or with "unauthorized" if the permission was refused.
     */
    public void notifyPermissionsChanged() {
        requestLocation();
    }

    // ---- CommandListener ----------------------------------------------------------------------

    @Override
    public void onCommand(String commandName, JSONObject data) {
        if (commandName.equals("getLocationAuthorizationStatus")) {
            getLocationAuthorizationStatus(data);
        }
        else if (commandName.equals("getLocation")) {
            getLocation(data);
        }
    }

    // ---- Internal

    private void getLocationAuthorizationStatus(JSONObject data) {
        String status = PermissionsUtils.getAuthorizationStatus(mActivity, PERMISSIONS);
        WebAppInterface.shared.finishCommand(data, status);
    }

    private void getLocation(JSONObject data) {
        Log.i("DHLocationManager", "Getting location.");
        // A newer getLocation replaces the waiting one: the old command is failed with "cancelled"
        // before the field is overwritten, because notifyFailure answers whatever command is
        // stored at that moment.
        if (null != mPendingCommandData) {
            Log.i("DHLocationManager", "Canceling previous request for location to service new request.");
            notifyFailure("cancelled");
        }
        // Stored before the checks below so that each early failure answers this new command.
        mPendingCommandData = data;

        if (!areGooglePlayServicesAvailable()) {
            Log.i("DHLocationManager", "GooglePlayServices are unavailable.");
            notifyFailure("unavailable");
            return;
        }

        if (!mGoogleApiClient.isConnected()) {
            Log.i("DHLocationManager", "GoogleApiClient is disconnected.");
            notifyFailure("disconnected");
            return;
        }

        // While the prompt is shown the command stays pending, and the answer comes later through
        // notifyPermissionsChanged.
        if (PermissionsUtils.requestPermissionsIfNeeded(mActivity, PERMISSIONS, RequestCodes.LOCATION)) {
            Log.i("DHLocationManager", "Requesting permissions.");
            return;
        }

        requestLocation();
    }

    // ---- GoogleApiClient

    private boolean hasPermissions() {
        return PermissionsUtils.hasPermissionsGranted(mActivity, PERMISSIONS);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(mActivity, PERMISSIONS, RequestCodes.LOCATION);
    }

    private void requestLocation() {
        try {
            Log.i("DHLocationManager", "Requesting location.");

            // Prevent double requests.
           if (null != mLocationRequest) {
               // Example: a second getLocation made during an outstanding update cancels the first
               // command and returns here, so the same single update answers the second command.
               Log.i("DHLocationManager", "Waiting for outstanding request.");
                return;
            }

            if (!hasPermissions()) {
                Log.i("DHLocationManager", "Not authorized.");
                notifyFailure("unauthorized");
                return;
            }

            // A cached fix answers at once through onLocationChanged without registering for
            // updates, so mLocationRequest stays null.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (null != lastLocation) {
                Log.i("DHLocationManager", "Found a last known location.");
                onLocationChanged(lastLocation);
            } else {
                // With no cached fix, a request limited to one update is registered, and its
                // arrival in onLocationChanged is what clears mLocationRequest again.
                LocationRequest request = LocationRequest.create();

                // Use high accuracy.
                // Note: 1000ms == 1sec
                final int kSecond = 1000;
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(kSecond);

                // Use balanced power accuracy.
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                // Just need one update.
                request.setNumUpdates(1);
                mLocationRequest = request;

                Log.i("DHLocationManager", "Requesting location update.");
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        } catch (SecurityException e) {
            // The provider calls throw SecurityException when the permission is missing, so the
            // waiting command fails the same way as after the hasPermissions check above.
            Log.e("DHLocationManager", "Unexpectedly missing permissions.");
            notifyFailure("unauthorized");
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("DHLocationManager", "GoogleApiClient connected.");
        // Only a non-null mLocationRequest is registered again; when none is outstanding,
        // connecting requests nothing.
        if (null != mLocationRequest) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and connection failure are only logged; a later getLocation then sees
        // isConnected false and fails with "disconnected".
        Log.i("DHLocationManager", "GoogleApiClient connection suspended.");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("DHLocationManager", "GoogleApiClient connection failed with error: " + connectionResult);
    }

    // ---- LocationListener ---------------------------------------------------------------------

    @Override
    public void onLocationChanged(Location location) {
        try {
            Log.i("DHLocationManager", "Location changed.");
            // Cleared first so that the next getLocation can start a fresh request.
            mLocationRequest = null;
            JSONObject callbackData = new JSONObject();
            callbackData.put("lat", location.getLatitude());
            callbackData.put("lng", location.getLongitude());
            notifySuccess(callbackData);
        } catch(JSONException e) {
            // If a coordinate cannot be stored (org.json rejects NaN and infinite numbers), the
            // waiting command is left unanswered.
            e.printStackTrace();
        }
    }

    private boolean areGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mActivity);
        // Only the four listed error codes show the Play services error dialog, with
        // RequestCodes.PLAY_SERVICES as its request code; any other code that is not SUCCESS
        // returns false without a dialog.
        switch(result) {
            case ConnectionResult.SUCCESS:
                return true;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID: {
                Dialog dialog = googleAPI.getErrorDialog(mActivity, result, RequestCodes.PLAY_SERVICES);
                dialog.show();
            }
        }
        return false;
    }

    // Internal ---------------------------------------------------------------------------

    private void notifySuccess(JSONObject callbackData) {
        // Resetting to null after answering means a later getLocation has no earlier command to
        // cancel.
        WebAppInterface.shared.finishCommand(mPendingCommandData, callbackData);
        mPendingCommandData = null;
    }

    private void notifyFailure(String callbackErrorString) {
        WebAppInterface.shared.failCommand(mPendingCommandData, callbackErrorString);
        mPendingCommandData = null;
    }
}
