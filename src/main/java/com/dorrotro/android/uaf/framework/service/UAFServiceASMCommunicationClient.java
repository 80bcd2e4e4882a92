/*
 * Reaches ASM services in other apps over Android service binding and passes request strings to
 * them synchronously. getServiceModuleList must run first: it binds each matching service not yet
 * connected, waits for the connection callbacks, and returns the keys of the connected services,
 * each formed as package name, comma, class name. sendRequest then looks up a service by such a
 * key and answers through the callback on the calling thread. The connected map is shared with the
 * binder callbacks and is accessed under this object's lock.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.garletra.android.framework.service.Mfac;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.mfac.ASMCommunicationClientRequest;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.AppFinder;
import com.dorrotro.android.uaf.asm.service.IUafAsmService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class UAFServiceASMCommunicationClient implements ICommunicationClient, ServiceConnection {

    /**
     * Replaced with a zero-permit semaphore by each getServiceModuleList call; onServiceConnected
     * releases one permit per connection.
     */
    private Semaphore                      connectSemaphore  = null;
    private final Map<String, IUafAsmService> connectedServices = new HashMap<>();

    private synchronized IUafAsmService getConnectedService(String name) {
            IUafAsmService ni = connectedServices.get(name);
            // A binder whose remote process has died fails the ping, so its entry is dropped and
            // the caller sees no service.
            if (null != ni && !ni.asBinder().pingBinder()) {
                connectedServices.remove(name);
                ni = null;
            }
            return ni;
    }

    @Override
    public void postRequest(String operation, String message, Object userData) {
    }

    @Override
    public long sendRequest(String module, String url, Object userData, ICommunicationClientResponse cb) {
        Logger.i("UAFServiceASMCommunicationClient", "Sending request to remote ASM service " + module);
        String resultMessage = null;

        // userData must be an ASMCommunicationClientRequest, or the cast throws
        // ClassCastException.
        ASMCommunicationClientRequest request = (ASMCommunicationClientRequest) userData;

        try {
            IUafAsmService ni = getConnectedService(module);
            if (null != ni) {
                resultMessage = ni.sendRequest(request.sRequest);
            }
        } catch (RemoteException e) {
            Logger.e("UAFServiceASMCommunicationClient", "Failed to connect to remote service." , e);
        }

        // The callback always runs, with a null message when no live service has that key or the
        // remote call failed.
        cb.onResponse(null, resultMessage);

        return 0;
    }

    @Override
    public void waitForResponse(long requestId) {
    }

    @Override
    public void removeRequest(long requestId) {
    }

    @Override
    public String[] getServiceModuleList(String service) {
        connectSemaphore = new Semaphore(0, false);

        Context appCtx = Mfac.Instance().getContext().getApplicationContext();

        AppFinder serviceAppFinder = new AppFinder(appCtx, "application/fido.uaf_asm+json");

        List<ResolveInfo> services = serviceAppFinder.getServiceApps();

        AppSDKConfig appCfg = AppSDKConfig.getInstance(appCtx);

        // With usePreloadedOnly set, services that the finder classes as user apps are removed
        // before any binding.
        if (appCfg.get(AppSDKConfig.Key.usePreloadedOnly).getAsBoolean()) {
            serviceAppFinder.removeUserApps(services);
        }

        final Intent intent = new Intent();
        intent.setAction("org.fidoalliance.aidl.FIDO_OPERATION");
        intent.setType("application/fido.uaf_asm+json");
        int numOfServiceToConnect = 0;

        for (ResolveInfo info : services) {
            String key = info.serviceInfo.packageName + "," + info.serviceInfo.name;
            IUafAsmService connected = getConnectedService(key);
            // Services already connected and alive are not bound again and add nothing to the wait
            // count.
            if (null == connected) {
                intent.setPackage(info.serviceInfo.applicationInfo.packageName);
                try {
                    appCtx.bindService(intent, this, Context.BIND_AUTO_CREATE);
                    ++numOfServiceToConnect;
                } catch (SecurityException e) {
                    Logger.e("UAFServiceASMCommunicationClient", "Unable to bind service:" + key, e);
                }
            }
        }

        try {
            // Waits for one permit per bind, for at most 30 seconds; with no binds, the
            // zero-permit acquire returns at once. On timeout the list holds only the services
            // connected so far.
            if (!connectSemaphore.tryAcquire(numOfServiceToConnect, 30, TimeUnit.SECONDS)) {
                Logger.w("UAFServiceASMCommunicationClient", "Not all ASM services were connected");
            }
        } catch (InterruptedException e) {
            Logger.e("UAFServiceASMCommunicationClient", "Error while acquiring service lock ", e);
            // Restores the interrupt flag so callers can still see it; the services connected so
            // far are still returned.
            Thread.currentThread().interrupt();
        }

        synchronized(this) {
            Logger.i("UAFServiceASMCommunicationClient", "UAF AIDL ASM list: " + connectedServices.keySet());
            return connectedServices.keySet().toArray(new String[0]);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        String key = componentName.getPackageName() + "," + componentName.getClassName();

        Logger.i("UAFServiceASMCommunicationClient", "Connected to remote ASM service " + key);

        synchronized (this) {
            connectedServices.put(key, IUafAsmService.Stub.asInterface(iBinder));
        }
        connectSemaphore.release();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        synchronized(this) {
            // The entry is removed, so sendRequest finds no service under that key until a later
            // getServiceModuleList binds it again.
            connectedServices.remove(componentName.getPackageName() + "," + componentName.getClassName());
        }
        Mfac.Instance().getContext().unbindService(this);
    }

}
