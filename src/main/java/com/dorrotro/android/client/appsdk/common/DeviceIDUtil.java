/*
 * Resolves a device identifier in a fixed order. A custom ID set through the static setter comes
 * first, then the value cached in the "AppSDKPreferences" file. Failing both, it hashes the
 * Android ID joined with the app facet ID using SHA-256, encodes the digest as Base64 and caches
 * it, so later calls skip the hash.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIDUtil {
	
	
	private final Context context;
	/**
	 * Static, so one value is shared by every instance; it is never written to preferences.
	 */
	private static String customDeviceId;

	public DeviceIDUtil(Context aContext) {
		context = aContext;
	}



	public String getDeviceId()
	{		
		// first try to check if the developer set custom ID
		if (customDeviceId != null)
			return customDeviceId;
		
		//Get the part from the storage
		SharedPreferences lPreferences = context.getSharedPreferences("AppSDKPreferences",Context.MODE_PRIVATE);
		String lStoredDeviceId = lPreferences.getString("DEVICE_ID", "");
		// The empty default stands for "not stored yet".
		if (!lStoredDeviceId.isEmpty())
		    return lStoredDeviceId;
		
		// compute the device id from the Android ID and the app facet ID
        final String          id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String appFacetId = AppUtils.computeFacetID(context, null, AppUtils.Algorithm.SHA256);
        String lDeviceIdentifier = id + appFacetId;
		
        MessageDigest lMessageDigest = null;
		try {
			lMessageDigest = MessageDigest.getInstance("SHA256");
		} catch (NoSuchAlgorithmException e) {
			// Turns the checked exception into an unchecked one, so callers get no checked
			// exception.
			throw new IllegalStateException("Failed to calculate the Device ID", e);
		}
		lMessageDigest.update(lDeviceIdentifier.getBytes(Charsets.utf8Charset));
		byte[] lDigest = lMessageDigest.digest();

		// A 32-byte digest encodes to 43 URL-safe characters with no '=' padding and no line
		// breaks.
		String lResult = Base64.encodeToString(lDigest, Base64.NO_PADDING| Base64.NO_WRAP | Base64.URL_SAFE);
		//Store the result
		lPreferences.edit().putString("DEVICE_ID", lResult).apply();
		return lResult;
	}
	
	/**
	 * Passing null falls back to the stored or computed ID on the next call.
	 */
	public static void setCustomDeviceID(String customDeviceID) {
		customDeviceId = customDeviceID;
	}
}
