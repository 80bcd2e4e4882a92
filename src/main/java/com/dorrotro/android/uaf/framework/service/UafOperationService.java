package com.dorrotro.android.uaf.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;

import org.fidoalliance.aidl.IUAFOperation;
import org.fidoalliance.aidl.IUAFResponseListener;

/**
 * The UAF client as a bound service (action org.fidoalliance.aidl.FIDO_OPERATION,
 * type application/fido.uaf_client+json): hands each UAF intent to the {@link UafIntentProcessor},
 * the same processor {@link MfacIntentActivity} uses. The caller is identified by its UID.
 */
public class UafOperationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("UafOperationService", String.format("onBind: %s", intent.toString()));

        return new IUAFOperation.Stub() {
            @Override
            public void process(Intent uafRequest, IUAFResponseListener uafResponseListener) throws RemoteException {
                ActivityProxy activityProxy = ActivityProxy.createFromAppContext(getApplicationContext(), false);
                Intent response = new UafIntentProcessor().processIntent(uafRequest, getApplicationContext(), activityProxy, true);
                uafResponseListener.onResult(response);
            }
        };
    }
}
