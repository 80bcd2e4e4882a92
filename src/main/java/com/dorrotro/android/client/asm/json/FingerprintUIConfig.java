/*
 * Chooses fingerprint UI settings per device. get parses the fingerprintUI config object with Gson
 * once and caches it in a static field. currentDevice reads that cached copy, so get must be
 * called first.
 */
package com.dorrotro.android.client.asm.json;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.utils.AppSDKConfig;

import java.util.List;

public class FingerprintUIConfig
{
    public static class Device
    {
        public String manufacturer;
        public String model;
        public final Mode mode = Mode.as_is;

        public final Integer useBiometricForLevel = 30;

        public boolean useBiometric()
        {
            return useBiometricForLevel <= Build.VERSION.SDK_INT;
        }
    }

    public enum Mode
    {
        hide,
        no_icon,
        as_is
    }

    public final List<Device> devices = null;

    public boolean useBottomSheetDialog;

    private static FingerprintUIConfig instance;

    public Device currentDevice(){

        if (instance.devices != null) {
            for (Device device : instance.devices) {
                // Manufacturer must match ignoring case, and the model only as a prefix. For
                // example, an entry "pixel 7" matches the model "Pixel 7 Pro".
                if (Build.MANUFACTURER.equalsIgnoreCase(device.manufacturer) && Build.MODEL.toLowerCase().startsWith(device.model.toLowerCase())) {
                    return device;
                }
            }
        }

        // No match yields defaults: mode as_is and biometrics from API level 30.
        return new Device();
    }

    public static synchronized FingerprintUIConfig get(Context context) {
        if (instance == null) {
            JsonObject obj = (JsonObject) AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.fingerprintUI);
            instance = new Gson().fromJson(obj, FingerprintUIConfig.class);
        }

        return instance;
    }
}
