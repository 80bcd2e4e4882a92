/*
 * Handles incoming Firebase data messages. A non-empty "registration_id" field is stored in a
 * static and ends handling. Otherwise the "message" field is forwarded to the OobReceiver
 * singleton's start listener as an OOB push notification. If no listener is set yet, a UAF-backed
 * AppSDK2 and a default listener that opens OOBHandlerActivity are installed first.
 */
package com.dorrotro.android.client.oobsdk.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.oobsdk.OOBHandlerActivity;
import com.dorrotro.android.client.utils.Logger;

public class FCMMessageHandler extends FirebaseMessagingService {
    public static final String logTag = FCMMessageHandler.class.getSimpleName();
    public static final int NOTIFICATION_ID = 1;
    public static String regId;
    public static String textToDisplay;

    public static String getRegId() {
        return regId;
    }

    public static String getTextToDisplay() { return textToDisplay; }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String regid;
        regid = message.getData().get("registration_id");
        String msg;
        msg = message.getData().get("message");
        // Assigned before any check, so every message overwrites it, and it becomes null when the
        // field is absent.
        textToDisplay = message.getData().get("textToDisplay");

        // A registration message carries no payload to forward, so handling stops once the id is
        // saved.
        if(regid != null && regid.length() != 0){
            regId = regid;
            return;
        }

        if (msg == null) {
            Logger.w(logTag, "Message field in extras is null.");
            return;
        }

        // Lazily sets up the SDK and a default listener on first use, so the onStart call below
        // has a listener to call.
        if (OobReceiver.instance().getStartListener() == null) {
            OobReceiver.instance().setAppSDK2(new AppSDK2(getApplicationContext()).addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF)));
            OobReceiver.instance().useDefaultStartListener(getApplicationContext(), OOBHandlerActivity.class);
        }

        OobReceiver.instance().getStartListener().onStart(null, OobReceiver.MessageType.OOB_PUSH_NOTIFICATION, msg);
    }
}
