/*
 * Checks that a saved push registration id can be read back through new PushNotificationProcessor
 * instances until a token refresh clears it.
 */
package com.dorrotro.android.client.oobsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import com.dorrotro.android.client.utils.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationProcessorTest {
    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    @Test
    public void registrationIdIsKeptUntilTheTokenIsRefreshed() {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, set before saving, so the save and the later reads see the same
        // device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a11");
        // saveRegistration is static and takes a processor, the token and the sender id.
        PushNotificationProcessor.saveRegistration(new PushNotificationProcessor(context), "fcm-token", "sender-1");
        // A new processor reads the id back, so it is stored outside the instance that saved it.
        assertEquals("fcm-token", new PushNotificationProcessor(context).getRegId("sender-1"));

        // get() returns the service without running its lifecycle, and onTokenRefresh is called
        // directly.
        Robolectric.buildService(MyInstanceIDListenerService.class).get().onTokenRefresh();

        // without Play services no new token is fetched
        assertNull(new PushNotificationProcessor(context).getRegId("sender-1"));
    }
}
