package com.dorrotro.android.client.utils;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MobileServicesAvailabilityChecker {

    private static final String SIMPLE_GMS_AVAILABILITY_CHECK_CLASS = "com.google.android.gms.common.GoogleApiAvailability";
    private static final String SIMPLE_HMS_AVAILABILITY_CHECK_CLASS = "com.huawei.hms.api.HuaweiApiAvailability";

    private static final String LOCATION_SERVICES_CLASS = "com.google.android.gms.location.LocationServices";


    /**
     * The method checks if Huawei Mobile Services (HMS) availability by reflection. This is used in the availability checking
     * util so it can be built without failing on the missing dependency.
     */
    public static boolean isHMSAvailable(Context context) {
        try {
            Class<?> hmsAvailabilityCheck = Class.forName(SIMPLE_HMS_AVAILABILITY_CHECK_CLASS);
            Method instanceMethod = hmsAvailabilityCheck.getDeclaredMethod("getInstance");
            Object instance = instanceMethod.invoke(null);
            Method isAvailableMethod = hmsAvailabilityCheck.getDeclaredMethod("isHuaweiMobileServicesAvailable", Context.class);
            Object connectionResult = isAvailableMethod.invoke(instance, context);
            return ((Integer) connectionResult) == 0;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }


    /**
     * The method checks if Google Mobile Services (GMS) availability by reflection. This is used in the availability checking
     * util so it can be built without failing on the missing dependency.
     */
    public static boolean isGMSAvailable(Context context) {
        try {
            Class<?> GMSAvailabilityCheck = Class.forName(SIMPLE_GMS_AVAILABILITY_CHECK_CLASS);
            Method instanceMethod = GMSAvailabilityCheck.getDeclaredMethod("getInstance");
            Object instance = instanceMethod.invoke(null);
            Method isAvailableMethod = GMSAvailabilityCheck.getDeclaredMethod("isGooglePlayServicesAvailable", Context.class);
            Object connectionResult = isAvailableMethod.invoke(instance, context);
            Class<?> connectionResultClass = Class.forName("com.google.android.gms.common.ConnectionResult");
            Field success = connectionResultClass.getDeclaredField("SUCCESS");
            int successIntValue = success.getInt(null);
            return ((Integer) connectionResult) == successIntValue;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e) {
            return false;
        }
    }


    /**
     * This method checks if GMS location library is available for usage.
     */
    public static boolean isGMSLocationLibraryAvailable(Context context) {
        try {
            Class<?> locationServices = Class.forName(LOCATION_SERVICES_CLASS);
            Method instanceMethod = locationServices.getDeclaredMethod("getFusedLocationProviderClient", Context.class);
            instanceMethod.invoke(null, context);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            return false;
        }
    }


    /**
     * This method checks if HMS location library is available for usage.
     */
    public static boolean isHMSLocationLibraryAvailable(Context context) {
        try {
            Class<?> locationServices = Class.forName("com.huawei.hms.location.LocationServices");
            Method instanceMethod = locationServices.getDeclaredMethod("getFusedLocationProviderClient", Context.class);
            instanceMethod.invoke(null, context);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            return false;
        }
    }

    /**
     * Reports the Play Integrity library as available; it is always considered present.
     */
    public static boolean isPlayIntegrityLibraryAvailable(Context context) {
        return true;
    }
}
