/*
 * On each Firebase token refresh, clears every entry in the private "GCMPreferences" shared
 * preferences and logs before and after.
 */
package com.dorrotro.android.client.oobsdk.service;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dorrotro.android.client.utils.Logger;


public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    public final static String logTag = MyInstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh(){
        Logger.i(logTag, "Called clearOldRegId");

        Context c = getApplicationContext();
        // apply() writes asynchronously, so the clear may not be on disk yet when the next log
        // line runs.
        c.getSharedPreferences("GCMPreferences", Context.MODE_PRIVATE).edit().clear().apply();

        Logger.i(logTag, "Cleared all GCM preferences");
    }
}
