/*
 * Describes the current device for JSON output, with a fixed type of "android" and hardware and OS
 * strings read from Build. The ActivityProxy constructor gets the id from DeviceIDUtil and then
 * fills the remaining fields.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import android.os.Build;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;
import com.dorrotro.android.client.appsdk.common.Fido2Helper;
import com.dorrotro.android.client.utils.ActivityProxy;

public class Device {
    @Expose
    public String id;
    @Expose
    public String type;
    @Expose
    public String info;
    @Expose
    public String manufacturer;
    @Expose
    public String model;
    @Expose
    public String os;
    @Expose
    public boolean supportsPlatformAuthenticator;

    /**
     * Only id and type are set here, so the other strings stay null and
     * supportsPlatformAuthenticator stays false.
     */
    public Device(String id) {
        this.id = id;
        this.type = "android";
    }

    public Device(ActivityProxy activityProxy) {
        this(new DeviceIDUtil(activityProxy.getApplicationContext()).getDeviceId());
        info = Build.MANUFACTURER + " " + Build.DEVICE;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        // The os value reuses type, so it reads "android" followed by the release string.
        os = type + " " + Build.VERSION.RELEASE;
        // Without an activity the check is skipped, leaving supportsPlatformAuthenticator false.
        if(activityProxy.hasActivity()) { //skip in background
            supportsPlatformAuthenticator = Fido2Helper.isPlatformAuthenticatorSupported(activityProxy);
        }
    }
}
