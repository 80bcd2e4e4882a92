package com.dorrotro.android.uaf.framework.agent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.util.List;
import java.util.Random;

/**
 * This class implements the App SDK to facilitate communication between an app
 * that makes use of the App SDK for FIDO and the FIDO Client
 */
public class UafAppSdkIntent {
    // Singleton instance
    private static UafAppSdkIntent instance;

    // The package name of app that will be using the App SDK
    private String packageName = null;

    private Context context = null;

    /**
     * Private constructor for the singleton
     */
    private UafAppSdkIntent() {
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * This is the interface through which the app will make requests to the
     * FIDO Client. All FIDO messages must be passed through this method
     *
     * @param activity The activity making the client call (used for getResult callback)
     * @param data The intent carrying the FIDO message
     * @return Result of operation
     */
    public Outcome processUAFMessage(Activity activity, Intent data) {

        // if intent contains an explicit activity, then ignore the other settings
        ComponentName explicitComponentName = data.getParcelableExtra("ExplicitComponentName");
        if (explicitComponentName != null) {
            data.setComponent(explicitComponentName);
            return startUafClientActivity(activity, data);
        }

        // Find the appropriate activity component to handle the FIDO intent
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent();
        i.setPackage(packageName);
        if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) == null ||
            AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() == null) {
            i.setType("application/fido.uaf_client+json");
        }
        List<ResolveInfo> info = pm.queryIntentActivities(i, PackageManager.GET_RESOLVED_FILTER);

        if (!info.isEmpty() && packageName != null) {
            data.setComponent(new ComponentName(info.get(0).activityInfo.applicationInfo.packageName, info.get(0).activityInfo.name));
            return startUafClientActivity(activity, data);
        } else {
            return Outcome.NOT_INSTALLED;
        }
    }

    private Outcome startUafClientActivity(Activity activity, Intent data){
        Outcome result = Outcome.SUCCESS;
        int requestCode = new Random().nextInt(Short.MAX_VALUE) + 1;

        Logger.i("UafAppSdkIntent", "startUAFClientActivity with requestCode " + requestCode);
        data.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        data.setType("application/fido.uaf_client+json");
        try {
            activity.startActivityForResult(data,requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.w("UafAppSdkIntent", "Uaf client activity not found", e);
            packageName = null;
            result = Outcome.NOT_INSTALLED;
        } catch (RuntimeException e) {
            Logger.w("UafAppSdkIntent", "Failed to start uaf client activity", e);
            packageName = null;
            result = Outcome.NOT_COMPATIBLE;
        }

        return result;
    }

    /**
     * Singleton get instance method
     *
     * @return The client instance
     */
    public static UafAppSdkIntent instance() {
        if (instance == null) {
            instance = new UafAppSdkIntent();
        }
        return instance;
    }

    public Outcome init(Context mContext, Handler handler, String androidPackageName) {
        context = mContext;
        if (context == null) return Outcome.FAILURE;
        packageName = androidPackageName;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
        return Outcome.SUCCESS;
    }
}
