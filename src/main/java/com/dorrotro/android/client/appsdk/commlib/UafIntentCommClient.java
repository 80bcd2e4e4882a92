package com.dorrotro.android.client.appsdk.commlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.AppFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Intent communication client to call UAF package
 */
public class UafIntentCommClient implements ICommunicationClient {

  private final Context context;
  private final ActivityProxy activityProxy;

  /**
   * Constructor to create UAF Intent communication client
   *
   * @param context       - to use for connection
   * @param activityProxy - current activity
   */
  public UafIntentCommClient(Context context, ActivityProxy activityProxy) {
    this.context = context;
    this.activityProxy = activityProxy;
  }

  private boolean isUafClient(ResolveInfo resolvedApp) throws PackageManager.NameNotFoundException {
    Logger.i("UafIntentCommClient", "Checking FIDO UAF client with packageName, " + resolvedApp.activityInfo.applicationInfo.packageName);
    PackageManager pm = context.getPackageManager();
    return true;
  }

  /**
   * Get list of package names of activities which handle the FIDO UAF client type.
   * Packages which were not shipped with Android system are removed when
   * usePreloadedOnly is set in AppSDKConfig.
   *
   * @param protocol protocol name
   * @return array with package names (if any)
   */
  @Override
  public String[] getServiceModuleList(String protocol) {
    Logger.i("UafIntentCommClient", "getServiceModuleList() called.");

    // Get a list of UAF client Apps
    AppFinder appFinder = new AppFinder(context, "application/fido.uaf_client+json");
    List<ResolveInfo> appsIntentFilterList = appFinder.getIntentApps();
    if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.usePreloadedOnly).getAsBoolean()) {
      appFinder.removeUserApps(appsIntentFilterList);
    }
    // Add package names to resolvedAppList list.
    ArrayList<String> packageNames = new ArrayList<>();
    for (ResolveInfo appResolveInfo : appsIntentFilterList) {
      // Filter out this App.
      if (appResolveInfo.activityInfo.applicationInfo.packageName.equals(context.getPackageName())) {
        continue;
      }

      try {
        // Determine that the App is a FIDO UAF client.
        if (isUafClient(appResolveInfo)) {
          packageNames.add(appResolveInfo.activityInfo.applicationInfo.packageName);
        }
      } catch (PackageManager.NameNotFoundException ex) {
        Logger.e("UafIntentCommClient", "Error while determining if an installed App is a client", ex);
      }

    }
    return packageNames.toArray(new String[0]);
  }

  /**
   * Call UAF client via Intent
   * @param packageName package name to invoke
   * @param requestIntent Intent to be sent
   * @param responseCallback callback to receive response
   * @return 0
   */
  @Override
  public long sendRequest(String packageName, String groupName, Object requestIntent, ICommunicationClientResponse responseCallback) {
    if (!activityProxy.hasActivity()) {
      throw new IllegalArgumentException("Caller Activity is required for calling remote client with intent");
    }
    Intent intent = (Intent) requestIntent;
    // Launch helper activity to get result in onActivityResult
    activityProxy.setIntentClass(intent, IntentHelperActivity.class);
    responseCallback.onResponse(null, activityProxy.startActivityForResult(intent, null));
    return 0;
  }

  @Override
  public void postRequest(String packageName, String groupName, Object requestIntent) {
    // Not supported.
  }

  @Override
  public void waitForResponse(long jobHandle) {
    // Not supported.
  }

  @Override
  public void removeRequest(long jobHandle) {
    // Not supported.
  }

}
