/*
 * Feeds Firebase Cloud Messaging pushes to FCMMessageHandler and checks where each goes. A
 * registration_id push updates the stored id, while a message push either starts
 * OOBHandlerActivity at once, becomes a notification when the app is in the background, or waits
 * while the device is locked. setUp clears the start listener and the static regId before building
 * the service, because both outlive a single test. Each push also carries textToDisplay, which
 * becomes the notification title.
 */
package com.dorrotro.android.client.oobsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrotro.android.client.oobsdk.OOBHandlerActivity;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.FreshProcess;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FCMMessageHandlerTest {
    private Application app;
    private FCMMessageHandler handler;

    @Before
    public void setUp() {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        OobReceiver.instance().setStartListener(null);
        // regId is static, so a value left by an earlier test could make the first assertion pass
        // without this push.
        FCMMessageHandler.regId = null;
        handler = Robolectric.setupService(FCMMessageHandler.class);
    }

    private static RemoteMessage push(String key, String value) {
        // A data-only message with one chosen key and value plus the display text.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData(key, value)
                .addData("textToDisplay", "Approve sign-in").build();
    }

    @Test
    public void pushInForegroundStartsTheHandlerActivity() {
        handler.onMessageReceived(push("registration_id", "reg-1"));
        assertEquals("reg-1", FCMMessageHandler.getRegId());
        // A registration push starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        handler.onMessageReceived(push("message", "a|b64oobdata"));
        // After a message push, the receiver has an AppSDK2 set.
        assertNotNull(OobReceiver.instance().getAppSDK2());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OOBHandlerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("a|b64oobdata", started.getStringExtra(OobReceiver.PROCESS_MESSAGE));
        // The type is sent as a Serializable extra, so it is read back with getSerializableExtra.
        assertEquals(OobReceiver.MessageType.OOB_PUSH_NOTIFICATION, started.getSerializableExtra(OobReceiver.MESSAGE_TYPE));
    }

    @Test
    public void pushInBackgroundShowsANotificationNamingTheServer() {
        // An empty process list makes the app appear not to be in the foreground.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());

        handler.onMessageReceived(push("message", "https://auth.rp.example.com/fido|a|b64oobdata"));

        assertNull(shadowOf(app).getNextStartedActivity());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Approve sign-in", shadowOf(notification).getContentTitle());
        // The text is example.com, taken from the host auth.rp.example.com in the message's
        // leading URL.
        assertEquals("example.com", shadowOf(notification).getContentText());
        // The notification's intent carries the full message unchanged for when it is tapped.
        assertEquals("https://auth.rp.example.com/fido|a|b64oobdata",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(OobReceiver.PROCESS_MESSAGE));
    }

    @Test
    public void pushesWhileLockedStartTheLatestOnceOnUnlock() {
        // Restricted input mode makes the keyguard report the device as locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        handler.onMessageReceived(push("message", "a|first"));
        handler.onMessageReceived(push("message", "a|second"));
        // Neither push starts an activity while the device is locked.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        // Two unlock broadcasts, each followed by idling the main looper so the registered
        // receiver runs.
        for (int unlock = 0; unlock < 2; unlock++) {
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Only the second message is started, and only once across both unlocks; the first was
        // replaced by it.
        assertEquals("a|second", shadowOf(app).getNextStartedActivity().getStringExtra(OobReceiver.PROCESS_MESSAGE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
