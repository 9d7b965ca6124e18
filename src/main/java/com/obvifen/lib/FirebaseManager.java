/*
 * Asks `FirebaseMessagingService` for the messaging token, but only after checking that Google
 * Play services are usable on the device. The manager is a single instance created when the class
 * loads.
 */
package com.obvifen.lib;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class FirebaseManager {

    private static FirebaseManager instance = new FirebaseManager();

    public static FirebaseManager getInstance(){
        if (instance == null) {
            instance = new FirebaseManager();
        }
        return instance;
    }

    private final String TAG = "FirebaseMessagingService";

    public void init(@NonNull Context context){
        if (isGoolgePlayServiceAvailable(context)) {
            FirebaseMessagingService.fetchToken(context);
        }
    }


    private boolean isGoolgePlayServiceAvailable(@NonNull Context context) {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int resultCode = instance.isGooglePlayServicesAvailable(context);
        Log.i(TAG, "isGoolgePlayServiceAvailable resultCode " + resultCode);

        // Any other status, such as missing or outdated Play services, makes `init` skip the token
        // fetch.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        return false;
    }
}
