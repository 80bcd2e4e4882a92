/*
 * Fills a Gson-exposed description of an Android app, either the app that called the current
 * activity or this app itself. Both compute methods set name from the package name and then call
 * computeFacetInfo, which fills id and displayName from that package, and each setter returns this
 * so calls can be chained.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppUtils;

public class App {
    @Expose
    public String name;
    @Expose
    public String id;
    @Expose
    public String displayName;
    @Expose
    public boolean qrSupported;

    public App setQrSupported(boolean supported) {
        qrSupported = supported;
        return this;
    }

    public App computeForCallingApp(ActivityProxy activityProxy) {
        String appPackageName = activityProxy.getCallingPackage();

        // The name prefixes the package, e.g. "com.example.app" becomes "android:com.example.app".
        name = "android:" + appPackageName;
        computeFacetInfo(activityProxy.getApplicationContext(), appPackageName);
        return this;
    }

    public App computeForThisApp(Context context) {
        String appPackageName = context.getPackageName();
        
        name = "android:" + appPackageName;
        computeFacetInfo(context, appPackageName);
        return this;
    }

    private void computeFacetInfo(Context context, String appPackageName) {
        // The id is the facet ID that AppUtils derives for the package with the SHA1 algorithm.
        id = AppUtils.computeFacetID(context, appPackageName, AppUtils.Algorithm.SHA1);

        PackageManager packageManager = context.getPackageManager();
        try {
            // If the package cannot be found, the exception is swallowed and displayName keeps its
            // previous value, which is null on a fresh object.
            displayName = packageManager.getPackageInfo(appPackageName, 0).applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            ;//nothing to do, will endup displayName not set;
        }
    }



}
