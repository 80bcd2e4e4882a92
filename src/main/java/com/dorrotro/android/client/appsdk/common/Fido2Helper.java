/*
 * Finds which FIDO2 proxy class can be used on this device and calls it through reflection. The
 * Google-services variant is chosen first if its class is bundled and GMS is available. Otherwise
 * the Huawei-services variant is tried under the same two checks. The platform-authenticator check
 * builds the chosen proxy for the local client and invokes its hasPlatformAuthenticator method.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;
import android.os.Build;

import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.MobileServicesAvailabilityChecker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Fido2Helper {

    public static String getFido2ProxyName(Context context) {
        String               result = null;
        try {
            // Throws ClassNotFoundException when this module is not bundled; the empty catch
            // leaves result null.
            Class.forName("com.dorrotro.android.client.appsdk.fido2.Fido2AppSDKProxy");
            if(MobileServicesAvailabilityChecker.isGMSAvailable(context)) {
                result = "com.dorrotro.android.client.appsdk.fido2.Fido2AppSDKProxy";
            }
        } catch (ClassNotFoundException e) {
        }

        // The HMS proxy is tried only when the GMS class is missing or GMS is unavailable.
        if(result == null) {
            try {
                Class.forName("com.dorrotro.android.client.appsdk.hms.fido2.Fido2AppSDKProxy");
                if(MobileServicesAvailabilityChecker.isHMSAvailable(context)) {
                    result = "com.dorrotro.android.client.appsdk.hms.fido2.Fido2AppSDKProxy";
                }
            } catch (ClassNotFoundException e) {
            }
        }
        return result;
    }

    public static boolean isFido2ModuleAvailable(Context context) {
        return getFido2ProxyName(context) != null;
    }

    public static boolean isPlatformAuthenticatorSupported(ActivityProxy anActivityProxy) {
        // Below Android N (API 24) the answer is always false, without loading any proxy.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        String proxyName = getFido2ProxyName(anActivityProxy.getApplicationContext());
        if(proxyName == null) {
            return false;
        }
        try {
            Class<?> fido2ProxyCls = Class.forName(proxyName);
            // The proxy needs a public constructor taking a ClientLocation.
            Constructor<?> constructor = fido2ProxyCls.getConstructor(IAppSDK.ClientLocation.class);
            Object fido2ProxyInstance = constructor.newInstance(IAppSDK.ClientLocation.LOCAL_CLIENT);
            Method hasPlatformAuthenticator = fido2ProxyCls.getMethod("hasPlatformAuthenticator", ActivityProxy.class);
            return (Boolean) hasPlatformAuthenticator.invoke(fido2ProxyInstance, anActivityProxy);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            // Any reflection failure, including an exception thrown inside the proxy, is reported
            // as no authenticator.
            return false;
        }
    }
}
