/*
 * Decides in start whether to attach the Wi-Fi SSID entry to an extension list, and adds it in
 * finish if the device is on Wi-Fi. The configured mode sets the sendSsid flag. Start then checks
 * the Wi-Fi state permission, the location permission (possibly launching HelperActivity through
 * the proxy) and the GPS provider, and clears the flag if any check fails. The flag and
 * wifiManager carry state from start to finish, so finish must run after start on the same
 * instance.
 */
package com.dorrotro.android.client.extension;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.HelperActivity;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class WifiNameExtProc implements IExtensionProcessor {

    /**
     * Keeps the application context, so no Activity passed to the constructor is held.
     */
    private final Context context;
    /**
     * Written by start and read by finish. It stays true only when every check in start passed,
     * and a successful add in finish clears it.
     */
    private boolean sendSsid;
    /**
     * Assigned only at the end of a start that passed every check. Finish reads it only while
     * sendSsid is true.
     */
    private WifiManager wifiManager;

    /**
     * Static, so at most one permission launch runs at a time across all instances in the process.
     */
    private static final Semaphore permissionLock = new Semaphore(1);

    public WifiNameExtProc(Context context) {
        this.context = context.getApplicationContext();
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void start(IExtensionList list, HashMap<ExtProcParamKey, String> params, ActivityProxy proxy) {
        sendSsid = false;

        // Records whether the caller already supplied an SSID entry. The requested mode depends on
        // this, and the entry is removed below so a fresh value replaces it.
        boolean existingSsidExt = list.getExtension("dorrotro.wifi.ssid") != null;

        // The mode combines the sendWifiSSID config key with the operation type parameter. A mode
        // the switch does not match leaves sendSsid false.
        ExtensionMode processorMode = ExtensionConfigHelper.getConfigExtensionMode(context, AppSDKConfig.Key.sendWifiSSID.name(), params.get(ExtProcParamKey.EXT_OP_TYPE));
        /*
         * always - override any existing ssid extension
         * requested - send only if existing and have location and wifi state permissions
         * silently - send only if has wifi state and location permission
         */

        switch (processorMode) {
            case always:
                sendSsid = true;
                break;
            case requested:
                if (existingSsidExt) sendSsid = true;
                break;
            // This mode proceeds only when both permissions are already granted, so it never
            // reaches the permission prompt below.
            case silently:
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED && hasLocationPermission())
                    sendSsid = true;
                break;
        }

        if (!sendSsid) return;

        // The old entry is removed before the permission checks run. If a later check fails, the
        // list ends up with no SSID entry at all.
        if (existingSsidExt) {
            list.removeExtension("dorrotro.wifi.ssid");
        }

        // Needed for the always and requested modes, which have not checked this permission yet.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.w("WifiNameExtProc", "Missing wifi state permission");
            sendSsid = false;
            return;
        }

        // Only the always and requested modes can get here without location permission.
        if (!hasLocationPermission()) {
            try {
                try {
                    permissionLock.acquire();

                    // Below M, nothing is launched and the recheck that follows decides alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (proxy.hasActivity()) {
                            Intent helperActivityIntent = proxy.createIntent(HelperActivity.class);
                            helperActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // No result callback is passed, and the permission state is read again
                            // right after this call returns.
                            proxy.startActivityForResult(helperActivityIntent, null);
                        } else {
                            // The exception leaves start only after the finally block has released
                            // the semaphore.
                            throw new IllegalArgumentException("Caller Activity is required for showing request permission dialog");
                        }
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Problem during wait", e);
                }

            } finally {
                permissionLock.release();
            }

            if (!hasLocationPermission()) {
                Logger.w("WifiNameExtProc", "Missing location permission, User has disabled location visibility");
                sendSsid = false;
                return;
            }
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Requires the GPS provider itself to be enabled, not just any provider. A null manager
        // also aborts.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Logger.w("WifiNameExtProc", "Location is disabled.");
            sendSsid = false;
            return;
        }

        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void finish(IExtensionList list, HashMap<ExtProcParamKey, String> params) {
        // Does nothing unless start left the flag set.
        if (!sendSsid) return;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) return;

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // With no connected Wi-Fi network, it returns without clearing the flag.
        if (mWifi == null || !mWifi.isConnected()) {
            return;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The value is stored exactly as getSSID returns it, with no trimming or checking.
        String wifiSsid = wifiInfo.getSSID();
        list.addExtension("dorrotro.wifi.ssid", wifiSsid, false);

        // Cleared so a second finish without a new start adds nothing.
        sendSsid = false;

    }
}
