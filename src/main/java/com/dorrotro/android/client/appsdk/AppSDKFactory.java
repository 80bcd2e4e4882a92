/*
 * Returns the IAppSDK for a protocol, building it on first use and caching it per protocol in a
 * static map, so later calls get the same instance. UAF chooses a local or remote client by
 * probing for the in-app UAF processor class. FIDO2 loads a proxy class by reflection, using the
 * name Fido2Helper reports. BOTH tries UAF, then FIDO2, and returns the first one that can be
 * built. Every failure surfaces as AppSDKException NOT_INSTALLED and is not cached, so a later
 * call tries again.
 */
package com.dorrotro.android.client.appsdk;

import android.content.Context;

import com.dorrotro.android.client.appsdk.common.Fido2Helper;
import com.dorrotro.android.client.appsdk.uaf.UafAppSDKProxy;
import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Creates the protocol specific AppSDK. One instance per protocol is kept, so it is initialized once.
 * UAF uses the UAF client inside this app when its processor is present, else a UAF client app.
 * FIDO2 uses the FIDO2 module found by {@link Fido2Helper}.
 */
public class AppSDKFactory {

    /**
     * Loaded only to test whether it is present; if it is on the classpath, the UAF client runs
     * inside this app.
     */
    private static final String LOCAL_UAF_PROCESSOR = "com.dorrotro.android.uaf.framework.service.UafIntentProcessor";

    /**
     * Accessed only inside the synchronized createInstance, so it is guarded by the class lock.
     */
    private static final Map<ProtocolType, IAppSDK> instances = new EnumMap<>(ProtocolType.class);

    public static IAppSDK createInstance(ProtocolType protocolType) {
        return createInstance(protocolType, null);
    }

    /**
     * @throws AppSDKException NOT_INSTALLED if no SDK for the protocol is available
     */
    public static synchronized IAppSDK createInstance(ProtocolType protocolType, Context context) {
        IAppSDK appSDK = instances.get(protocolType);
        if (appSDK != null) {
            return appSDK;
        }
        switch (protocolType) {
            case UAF:
                appSDK = createUafInstance();
                break;
            case FIDO2:
                appSDK = createFido2Instance(context);
                break;
            // BOTH is never cached itself. Each call recurses per protocol, which reuses those
            // protocols' cached instances, and the lock is reentrant. While UAF can be built, the
            // result is the UAF SDK.
            case BOTH:
                // the first protocol that is available
                for (ProtocolType pt : protocolType.getList()) {
                    try {
                        return createInstance(pt, context);
                    } catch (AppSDKException e) {
                        Logger.i("AppSDKFactory", pt + " is not available");
                    }
                }
                throw new AppSDKException(ResultType.NOT_INSTALLED, "No FIDO SDK available");
            default:
                throw new AppSDKException(ResultType.NOT_INSTALLED, "No SDK for protocol " + protocolType);
        }
        instances.put(protocolType, appSDK);
        return appSDK;
    }

    private static IAppSDK createUafInstance() {
        IAppSDK.ClientLocation location;
        try {
            Class.forName(LOCAL_UAF_PROCESSOR);
            location = IAppSDK.ClientLocation.LOCAL_CLIENT;
        } catch (ClassNotFoundException e) {
            location = IAppSDK.ClientLocation.REMOTE_CLIENT;
        }
        try {
            return new UafAppSDKProxy(location);
        } catch (ClassNotFoundException e) {
            throw new AppSDKException(ResultType.NOT_INSTALLED, "UAF SDK not available", e);
        }
    }

    private static IAppSDK createFido2Instance(Context context) {
        // A null context leaves proxyName null, so the one-argument createInstance(FIDO2) fails
        // unless a FIDO2 SDK is already cached.
        String proxyName = context == null ? null : Fido2Helper.getFido2ProxyName(context);
        if (proxyName == null) {
            throw new AppSDKException(ResultType.NOT_INSTALLED, "FIDO2 module not available");
        }
        try {
            // The proxy class needs a public constructor taking ClientLocation; every reflection
            // failure is reported as NOT_INSTALLED.
            return (IAppSDK) Class.forName(proxyName).getConstructor(IAppSDK.ClientLocation.class)
                    .newInstance(IAppSDK.ClientLocation.LOCAL_CLIENT);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new AppSDKException(ResultType.NOT_INSTALLED, "FIDO2 module not available", e);
        }
    }
}
