/*
 * Keeps one binding from the host app to a FIDO client's UAF operation service and forwards UAF
 * request intents to it over AIDL. init builds a Connection, which binds with BIND_AUTO_CREATE,
 * stores the IUAFOperation proxy once the service connects, and then signals the supplied Handler.
 * process reconnects when needed by calling init with an internal main-looper Handler that only
 * releases a semaphore, then blocks on that semaphore until the bind completes. Replies come back
 * through IUAFResponseListenerImpl, and disconnect unbinds and clears the shared connection
 * whenever a failure is seen.
 */
package com.dorrotro.android.uaf.framework.agent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

import java.util.concurrent.Semaphore;

import org.fidoalliance.aidl.IUAFOperation;
import org.fidoalliance.aidl.IUAFResponseListener;

/**
 * This class implements the App SDK to facilitate communication between an app
 * that makes use of the App SDK for FIDO and the FIDO Client
 */
public class UafAppSdkAidl {
    // Singleton instance
    private static UafAppSdkAidl instance;

    // Event for completion notification
    private final Semaphore semaphore = new Semaphore(0, true);

    /**
     * Null while unbound; init sets it only after bindService succeeds, and disconnect clears it.
     */
    private Connection connection = null;
    // The package name of app that will be using the App SDK
    private String packageName = null;

    /**
     * Runs on the main looper, and each message releases one permit whatever its what value;
     * process passes this handler to init so the bind callback becomes a wake-up for the waiting
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message inputMessage) {
            semaphore.release();
        }
    };
    /**
     * Static, so a later init with a different Context unbinds the old connection before the
     * context is replaced.
     */
    private static Context appContext;

    /**
     * Private constructor for the singleton
     */
    private UafAppSdkAidl() {
    }

    /**
     * Singleton get instance method
     *
     * @return The client instance
     */
    public static UafAppSdkAidl Instance() {
        // Creation happens under the class lock so concurrent first calls still share one
        // instance.
        synchronized(UafAppSdkAidl.class) {
            if (instance == null) {
                instance = new UafAppSdkAidl();
            }
        }
        return instance;
    }

    /**
     * Records the package, then binds unless a connection already exists. The handler gets one
     * empty message: when the service connects, at once if a connection already exists, or at once
     * if bindService returns false. Returns NOT_INSTALLED when binding fails or when the
     * Connection constructor rejects a null context or handler.
     */
    public ResultType init(Context context, Handler handler, String androidPackageName) {
        packageName = androidPackageName;
        synchronized(UafAppSdkAidl.class) {
            if (appContext == null) {
                appContext = context;
            } else if (!appContext.equals(context)){
                disconnect();
                appContext = context;
            }
        }
        if (connection == null) {
            try {
                // This local variable shadows the field, so the field is assigned only after bind
                // reports success.
                Connection connection = new Connection(appContext, handler);
                if (connection.bind(androidPackageName)) {
                    this.connection = connection;
                    return ResultType.SUCCESS;
                }
                // The handler is still signalled so a waiter is released; process drains this
                // leftover permit on its next call.
                handler.sendEmptyMessage(0);
            } catch (ServiceException e) {
                instance.disconnect();
            }
            return ResultType.NOT_INSTALLED;
        } else {
            Logger.i("UafAppSdkAidl", "Connection already exist");
            handler.sendEmptyMessage(0);
        }
        return ResultType.SUCCESS;
    }

    /**
     * Reconnection reuses the stored appContext and packageName, so init must have run once
     * before. This may block the calling thread until the service connects.
     */
    public void process(Intent intent, ICommunicationClientResponse responseCallback) throws ServiceException {
        // A connection whose proxy is gone, or whose binder no longer answers a ping, is dropped
        // so that it is rebuilt below.
        if (connection != null && connection.operation == null || (connection != null && !connection.operation.asBinder().pingBinder())) {
            instance.disconnect();
        }
        if (connection == null) {
            try {
                // Clears permits left by earlier signals so acquire waits for this bind and not an
                // old one.
                semaphore.drainPermits();
                ResultType result = instance.init(appContext, handler, packageName);
                // A failed init is turned into InterruptedException so it shares the "Fido not
                // connected" path.
                if (!result.equals(ResultType.SUCCESS)) throw new InterruptedException();
                semaphore.acquire();
            } catch (InterruptedException e) {
                throw new ServiceException("Fido not connected");
            }
            if (connection == null)
                throw new ServiceException("Fido not connected");
        }

        try {
            // The service can disconnect between the wait and this call, which leaves operation
            // null.
            if (connection.operation == null) {
                instance.disconnect();
                throw new ServiceException("Service disconnected");
            }
            // The result arrives later on the listener, not as a return value.
            connection.operation.process(intent, new IUAFResponseListenerImpl(responseCallback));
        } catch (RemoteException e) {
            instance.disconnect();
            throw new ServiceException("Remote exception");
        }
    }

    public static class ServiceException extends Exception {
        private ServiceException(String msg) {
            super(msg);
        }
    }

    /**
     * Pairs a context with its ServiceConnection so disconnect can unbind with the same objects
     * used to bind; the binding callbacks write operation.
     */
    private static class Connection {

        private final android.content.Context context;
        private IUAFOperation operation;
        private final ServiceConnection serviceConnection;

        private Connection(Context context, Handler handler) throws ServiceException {

            if (handler == null || context == null) throw new ServiceException("Invalid parameter exception");

            this.context = context;
            operation = null;
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    operation = IUAFOperation.Stub.asInterface(iBinder);
                    handler.sendEmptyMessage(0);
                }
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    operation = null;
                }
            };
        }

        private boolean bind(String androidPackageName) {

            // The MIME type is added only when no customClient value is configured, so a custom
            // client is matched by action and package alone.
            Intent mAndroidBindService = new Intent("org.fidoalliance.aidl.FIDO_OPERATION").setPackage(androidPackageName);
            if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) == null ||
                AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() == null) {
                mAndroidBindService.setType("application/fido.uaf_client+json");
            }

            return context.bindService(
                    mAndroidBindService, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not registered; this
     * is logged, and the state is cleared anyway.
     */
    private void disconnect() {
        if (connection != null) {
            try {
                connection.context.unbindService(connection.serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger.e("Connection", "failed unbinding service", e);
            }
            connection.operation = null;
        }
        connection = null;
    }

    public static class IUAFResponseListenerImpl extends IUAFResponseListener.Stub {
        private final ICommunicationClientResponse responseCallback;

        public IUAFResponseListenerImpl(ICommunicationClientResponse responseCallback) {
            this.responseCallback = responseCallback;
        }

        /**
         * The first callback argument is always null here; the parsed response goes in the second.
         */
        @Override
        public void onResult(Intent response) {
            responseCallback.onResponse(null, UafIntentParser.parseUafResponseIntent(response));
        }
    }
}
