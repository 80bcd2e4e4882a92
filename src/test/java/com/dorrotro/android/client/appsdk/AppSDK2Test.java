package com.dorrotro.android.client.appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.dorrotro.android.client.utils.ActivityProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppSDK2Test {

    /** Runs the call on a background thread (the SDK refuses the main thread) while the main looper runs. */
    private static <T> T inBackground(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        long end = System.currentTimeMillis() + 30000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void serverMessageOfAnotherProtocolEndsInNotInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCheckPolicy(true);
        String message = encode("{\"version\":\"1.0\",\"operation\":\"INIT_AUTH\",\"protocol\":\"web_1.0\",\"protocolMessage\":\"{}\"}");

        AppSDK2.ResponseData response = new AppSDK2(app, ProtocolType.UAF).process(rpData, message);

        assertEquals(ResultType.NOT_INSTALLED, response.status);
    }

    @Test
    public void discoverReturnsTheLocalClientsDiscoveryData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSDK2 appSDK2 = new AppSDK2(app, ProtocolType.UAF);

        JSONObject discovery = inBackground(() -> appSDK2.discover(ActivityProxy.createFromAppContext(app, false)));

        assertNotNull(discovery);
        assertTrue(discovery.getJSONArray("supportedUAFVersions").length() > 0);
    }

    @Test
    public void checkAuthPossibleWithoutRegistrationsGivesNoMatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSDK2 appSDK2 = new AppSDK2(app, ProtocolType.UAF);

        ResultType result = inBackground(() -> appSDK2.checkAuthPossible(ActivityProxy.createFromAppContext(app, false), "android:apk-key-hash:test"));

        assertEquals(ResultType.NO_MATCH, result);
    }
}
