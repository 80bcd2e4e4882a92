/*
 * Fans operation results out to a shared static list of IOperationResultListener instances. The
 * singleton itself implements the interface and forwards onComplete, onFailure and
 * onSessionDataUpdated to each registered listener in registration order. Creating the singleton
 * registers the UserDataCache for the given context, and other listeners join or leave through
 * addInstance and removeInstance.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class OperationResultListener implements IOperationResultListener {

    /**
     * Static, so registrations outlive any single caller; every access holds this list's lock.
     */
    private static final ArrayList<IOperationResultListener> listeners = new ArrayList<>();
    private static volatile OperationResultListener instance;

    public enum ListenerOperationType {
        REG, AUTH, LIST_REG, DELETE_REG, RENAME_REG
    }

    public enum OperationMapKeys {
        AUTH_METHOD("authMethod"),
        USER_NAME("username"),
        ADDITIONAL_INFO("additionalInfo"),
        REGISTRATIONS("registrations"),
        AUTHENTICATION_DATA("authenticationData"),
        PROTOCOL_TYPE("protocolType");
        public final String value;

        OperationMapKeys(String value) {
            this.value = value;
        }
    }

    private OperationResultListener(Context context) {
        addInstance(UserDataCache.getInstance(context));
    }


    /**
     * Duplicates are not checked, so a listener added twice is notified twice; removeInstance
     * drops one occurrence per call.
     */
    public static void addInstance(IOperationResultListener iOperationListener) {
        synchronized (listeners) {
            listeners.add(iOperationListener);
        }
    }

    public static HashMap<String, Object> createHashMapWithResultData(OperationMapKeys key, Object value){
        HashMap<String, Object> data = new HashMap<>();
        data.put(key.value, value);
        return data;
    }

    public static void removeInstance(IOperationResultListener iOperationListener) {
        synchronized (listeners) {
            listeners.remove(iOperationListener);
        }
    }

    @Override
    public void onComplete(ListenerOperationType operationType, OperationData result, HashMap<String, String> extras) {
        synchronized (listeners) {
            // Iterating a copy lets a listener call addInstance or removeInstance from its
            // callback, since the lock is reentrant; an exception from one listener stops delivery
            // to the rest.
            for (IOperationResultListener listener : new ArrayList<>(listeners)) {
                listener.onComplete(operationType, result, extras);
            }
        }
    }

    @Override
    public void onFailure(ListenerOperationType operationType, RuntimeException exception, HashMap<String, String> extras) {
        synchronized (listeners) {
            for (IOperationResultListener listener : new ArrayList<>(listeners)) {
                listener.onFailure(operationType, exception, extras);
            }
        }
    }

    @Override
    public void onSessionDataUpdated(SessionData sessionData) {
        synchronized (listeners) {
            for (IOperationResultListener listener : new ArrayList<>(listeners)) {
                listener.onSessionDataUpdated(sessionData);
            }
        }
    }

    /**
     * Double-checked creation on a volatile field; the context is used only on the first call, and
     * later contexts are ignored.
     */
    public static OperationResultListener getInstance(Context context) {
        if (instance == null) {
            synchronized (OperationResultListener.class) {
                if (instance == null) {
                    instance = new OperationResultListener(context);
                }
            }
        }
        return instance;
    }
}
