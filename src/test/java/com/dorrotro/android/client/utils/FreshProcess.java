package com.dorrotro.android.client.utils;

import android.content.pm.Signature;

import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveAntiHammering;
import com.dorrotro.android.client.appsdk.adaptive.signup.SignUpController;
import com.dorrotro.android.client.appsdk.uaf.UafAppSDKProxy;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.UserDataCache;
import com.dorrotro.android.client.asm.core.uaf.AsmFactory;
import com.dorrotro.android.client.extension.ExtensionLoader;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.oobsdk.service.FCMMessageHandler;
import com.dorrotro.android.client.oobsdk.service.PushNotificationProcessor;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkAidl;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkIntent;
import com.dorrotro.android.uaf.framework.service.AuthenticatorManager;
import com.garletra.android.framework.service.Mfac;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric gives each test a new Application but keeps the SDK's statics, which a test run in the same JVM
 * after another would otherwise find holding the earlier test's Application, its preferences, activities and
 * observers, and the Android Keystore stand-in keeps the earlier test's keys. On a device a freshly installed app
 * starts without either: {@link #reset()} (a test's @Before) clears them.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    /**
     * A renamed or removed field makes every test's setup fail here, naming the cause, rather than
     * leave state behind.
     */
    public static void reset() {
        try {
            clearAll();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot reset the app's statics", e);
        }
    }

    private static void clearAll() throws Exception {
        clear(AppSDKFactory.class, "instances");
        clear(AsmFactory.class, "asmInstance");
        clear(Mfac.class, "mFido");
        clear(AuthenticatorManager.class, "instance");
        clear(AppSDKConfig.class, "instance");
        clear(UiConfig.class, "defaultConfig");
        clear(OobReceiver.class, "instance");
        clear(ProgressIndicator.class, "instance");
        clear(ActivityTracker.class, "instance");
        clear(FragmentTracker.class, "instance");
        // Both ActivityProxy statics are reset together, so the next proxy starts as if in a new
        // process.
        clear(ActivityProxy.class, "proxies");
        clear(ActivityProxy.class, "lifecycleRegistered");
        clear(UafAppSdkIntent.class, "instance");
        clear(UafAppSdkAidl.class, "instance");
        clear(UafAppSdkAidl.class, "appContext");
        clear(UserDataCache.class, "instance");
        clear(OperationResultListener.class, "instance");
        clear(OperationResultListener.class, "listeners");
        clear(ExtensionLoader.class, "instance");
        clear(Tabulator.class, "instance");
        clear(AdaptiveAntiHammering.class, "instance");
        UafAppSDKProxy.resetSelectedMfac();
        // the sign-up form's fields, enabled by the options of an earlier sign-up
        for (SignUpController.SignUpLabel label : SignUpController.SignUpLabel.values()) {
            for (String name : new String[] {"enabled", "required"}) {
                Field field = SignUpController.SignUpLabel.class.getDeclaredField(name);
                field.setAccessible(true);
                // Enum constants live for the whole JVM, so flags set by an earlier test survive
                // unless cleared here.
                field.setBoolean(label, false);
            }
        }
        FCMMessageHandler.regId = null;
        // Cleared so a registration begun by an earlier test does not count as still in progress.
        PushNotificationProcessor.registering.set(false);
        // The cast picks the Signature overload for the null argument.
        AppUtils.setSignature((Signature) null);
        // set by the host of tests that bind the app's own services
        System.clearProperty("robolectric.bindRealServices");
        // Only when a provider named AndroidKeyStore is installed. load(null) must precede any
        // alias lookup.
        if (Security.getProvider("AndroidKeyStore") != null) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Collections.list copies the aliases first, so entries are not deleted while the
            // enumeration is still being walked.
            for (String alias : Collections.list(keyStore.aliases())) {
                keyStore.deleteEntry(alias);
            }
        }
    }

    /**
     * The field must be static. Maps and collections are emptied in place, under their own lock,
     * so anything holding the same reference sees them empty. Boolean primitives are set false,
     * because set(null, null) throws on a primitive. Every other field is nulled.
     */
    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof Map) {
            synchronized (value) {
                ((Map<?, ?>) value).clear();
            }
        } else if (value instanceof Collection) {
            synchronized (value) {
                ((Collection<?>) value).clear();
            }
        } else if (field.getType() == boolean.class) {
            field.setBoolean(null, false);
        } else {
            field.set(null, null);
        }
    }
}
