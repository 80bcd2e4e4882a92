/*
 * Abstract factory, kept as one replaceable shared instance, that supplies groups of adaptive
 * methods, support checks, display strings and method UI objects. getInstance lazily builds a
 * DefaultMethodUIFactory unless setInstance supplied another first. createMethodUI with a proxy
 * unwraps the worker activity and forwards to the Activity overload.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;
import java.util.List;

public abstract class MethodUIFactory {
    public static final String EMAIL_OTP           = "Email OTP";
    public static final String SMS_OTP             = "SMS OTP";
    /**
     * Combined key: the email and SMS method names joined by a vertical bar.
     */
    public static final String EMAIL_OTP_SMS_OTP   = "Email OTP|SMS OTP";
    public static final String FIDO_AUTH           = "FIDO Auth";
    public static final String PHOTO_ID            = "Photo ID";
    public static final String EXTERNAL_AUTH       = "External Auth";
    public static final String FIDO_OOB_AUTH       = "FIDO OOB Auth";

    private static MethodUIFactory instance;

    public enum Operation{
        Reg,
        Auth,
        Trans
    }

    /**
     * Synchronized so that concurrent first calls create only one default instance. Passing null
     * to setInstance resets it, so the next call here builds a fresh default.
     */
    public static synchronized MethodUIFactory getInstance() {
        if (null == instance) {
            instance = new DefaultMethodUIFactory();
        }

        return instance;
    }

    public static void setInstance(MethodUIFactory methodUIFactory) {
        instance = methodUIFactory;
    }

    public abstract @NonNull List<List<AdaptiveMethod>> getGroups();

    public abstract boolean isSupported(String axisKey);
    @Deprecated
    public abstract String  getTitle(String method, Operation operationType, Context context);
    public abstract String  getTitle(String method, String group, Operation operationType, Context context);
    public abstract String  getIcon(String method, String group, Context context);
    public abstract String  getInstructions(String method, Context context);

    @Deprecated
    public IMethodUI createMethodUI(Activity workerActivity, String operationType, HashMap<String, String> authenticatorData)
    {throw new UnsupportedOperationException();}

    /**
     * Subclasses must override either this method or the Activity overload. If they override
     * neither, the call ends in UnsupportedOperationException.
     */
    public IMethodUI createMethodUI(ActivityProxy workerActivityProxy, String operationType, HashMap<String, String> authenticatorData) {
        return createMethodUI(workerActivityProxy.getWorkerActivity(), operationType, authenticatorData);
    }
}
