package com.dorrotro.android.client.appsdk.commlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.AppFinder;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkAidl;

import java.util.ArrayList;
import java.util.List;

/**
 * AIDL communication client to call UAF package
 */
public class UafAidlCommClient implements ICommunicationClient {

  private final Context context;

  /**
   * Constructor to create UAF AIDL communication client
   * @param context - to use for connection
   */
  public UafAidlCommClient(Context context) {
    this.context = context;
  }

  /**
   * Get list of package names of services which handle the FIDO UAF client type.
   * Packages which were not shipped with Android system are removed when
   * usePreloadedOnly is set in AppSDKConfig.
   * @param protocol protocol name
   * @return array with package names (if any)
   */
  @Override
  public String[] getServiceModuleList(String protocol) {
    Logger.i("UafAidlCommClient", "getServiceModuleList() called.");

    AppFinder appFinder = new AppFinder(context, "application/fido.uaf_client+json");
    List<ResolveInfo> appsIntentFilterList = appFinder.getServiceApps();
    if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.usePreloadedOnly).getAsBoolean()) {
      appFinder.removeUserApps(appsIntentFilterList);
    }

    ArrayList<String> packageNames = new ArrayList<>();
    for (ResolveInfo appResolveInfo : appsIntentFilterList) {
      packageNames.add(appResolveInfo.serviceInfo.packageName);
    }
    return packageNames.toArray(new String[0]);
  }

  /**
   * Call UAF client via AIDL
   * @param packageName package name to invoke
   * @param requestIntent Intent to be sent
   * @param responseCallback callback to receive response
   * @return 0
   */
  @Override
  public long sendRequest(String packageName, String groupName, Object requestIntent, ICommunicationClientResponse responseCallback) {
    Intent intent = (Intent) requestIntent;
    try {
      UafAppSdkAidl.Instance().process(intent, responseCallback);
    } catch (UafAppSdkAidl.ServiceException ex) {
      Logger.e("UafAidlCommClient", "Failed process AIDL request", ex);
      FidoOut fidoOut = new FidoOut();
      fidoOut.fidoStatus = ResultType.NOT_INSTALLED;
      responseCallback.onResponse(null, fidoOut);
    }

    return 0;
  }

  @Override
  public void postRequest(String packageName, String groupName, Object requestIntent) {
    // Not-Supported.
  }

  @Override
  public void waitForResponse(long jobHandle) {
    // Not-Supported.
  }

  @Override
  public void removeRequest(long jobHandle) {
    // Not-Supported.
  }

}
