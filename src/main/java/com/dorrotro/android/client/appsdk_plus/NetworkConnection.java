package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Network availability checks of the SDK screens.
 */
public class NetworkConnection {

    /**
     * @return true if the device has a connected network
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the user that the network is not available.
     */
    public static void showNetworkUnavailableMessage(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.nnl_appsdk_plus_network_unavailable, Toast.LENGTH_LONG).show();
        }
    }
}
