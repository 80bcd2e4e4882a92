package com.dorrotro.android.client.appsdk.commlib;

import android.content.Context;
import android.content.Intent;

import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.framework.service.UafIntentProcessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Local communication client to process UAF message
 */
public class UafLocalCommClient implements ICommunicationClient {

  private final Context context;
  private final ActivityProxy activityProxy;

  /**
   * Constructor
   *
   * @param context application context to use
   * @param activityProxy current activity
   */
  public UafLocalCommClient(Context context, ActivityProxy activityProxy) {
    this.context = context;
    this.activityProxy = activityProxy;
  }

  /**
   * Does nothing.
   *
   * @param protocol protocol name
   * @return null all the time.
   */
  @Override
  public String[] getServiceModuleList(String protocol) {
    return null;
  }

  /**
   * Use Local processor UafIntentProcessor to process UAF message.
   *
   * @param packageName package name to invoke
   * @param requestIntent Intent to be processed
   * @param responseCallback callback to be called with the reply
   * @return 0
   */
  @Override
  public long sendRequest(String packageName, String groupName, Object requestIntent, ICommunicationClientResponse responseCallback) {
    Intent intent = (Intent) requestIntent;
    Intent serviceResponseIntent;
    try {
      UafIntentProcessor processor = UafIntentProcessor.class.newInstance();
      Method processIntent = UafIntentProcessor.class.getMethod("processIntent", Intent.class, Context.class, ActivityProxy.class, boolean.class);
      boolean local = (intent.getExtras() == null || !intent.getExtras().containsKey("remote"));
      serviceResponseIntent = (Intent) processIntent.invoke(processor, intent, context, activityProxy, local);
    } catch (InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchMethodException ex) {
      Logger.e("UafLocalCommClient", "Failed to receive Uaf response from service", ex);
      serviceResponseIntent = null;
    }

    FidoOut fidoOut = UafIntentParser.parseUafResponseIntent(serviceResponseIntent);
    responseCallback.onResponse(null, fidoOut);
    return 0;
  }


  @Override
  public void postRequest(String packageName, String groupName, Object requestIntent) {
    // not supported
  }

  @Override
  public void waitForResponse(long jobHandle) {
    // not supported
  }

  @Override
  public void removeRequest(long jobHandle) {
    // not supported
  }
}
