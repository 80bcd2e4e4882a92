/*
 * Drives OOBHandlerActivity through three ways a message reaches it: a pushed message that
 * completes a real registration against a local FIDO test server with the PIN typed on screen,
 * intent extras routed through OobReceiver's start listener, and an app link whose link_data
 * parameter carries the OOB data. Each test checks the toast the activity shows at the end. The
 * start listener is set on the shared OobReceiver instance, so tearDown clears it. The started
 * list collects what the listeners saw during one test.
 */
package com.dorrotro.android.client.oobsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.asm.authui.pin.PINActivity;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.host.Background;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;
import fidoserver.OobOperations;

@RunWith(RobolectricTestRunner.class)
public class OOBHandlerActivityTest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }
    /**
     * Each entry is "type payload" as seen by a start listener; JUnit makes a new test instance
     * per test, so the list starts empty each time.
     */
    private final List<String> started = new ArrayList<>();

    @After
    public void tearDown() {
        // The receiver instance outlives the test, so a listener left set would also run in later
        // tests.
        OobReceiver.instance().setStartListener(null);
    }

    private OOBHandlerActivity runUntilFinished(Intent intent) {
        // setup runs the activity through create, start and resume with the given intent.
        OOBHandlerActivity activity = Robolectric.buildActivity(OOBHandlerActivity.class, intent).setup().get();
        // The main looper is idled until the activity finishes or 5000 ms pass, and the activity
        // is returned either way; one test relies on this to check an activity that did not
        // finish.
        Background.idleUntil(activity::isFinishing, 5000);
        return activity;
    }

    @Test
    public void pushedMessageRegistersWithTheServerAndShowsTheOutcome() throws Exception {
        // Makes an Android key store available for the keys the registration creates.
        AndroidKeyStoreProvider.install();
        AppHost host = new AppHost();
        // Port 0 lets the server pick a free port, which server.url() then reports.
        FidoServer server = FidoServer.start(0);
        try {
            OobReceiver.instance().setAppSDK2(new AppSDK2(RuntimeEnvironment.getApplication(), ProtocolType.UAF));
            // Points registration and authentication at the test server; the finally block sets
            // them back to null.
            OobReceiver.instance().setURLs(server.url() + "/fido/reg", server.url() + "/fido/auth");
            // issue with "r" creates a pending registration for the user; its state is read after
            // the flow to confirm the server finished it.
            OobOperations.Session reg = OobOperations.of(server).issue("r", "alice");
            // Registered before start, so the PIN screen is answered as soon as it appears: each
            // of the six digits is tapped, then OK.
            host.onScreen(PINActivity.class, a -> {
                for (String digit : "258369".split("")) {
                    host.tap(digit);
                }
                host.tap("OK");
            });

            // The message is the r| prefix followed by the session's oobData, delivered as a push
            // notification type.
            host.start(new Intent(RuntimeEnvironment.getApplication(), OOBHandlerActivity.class)
                    .putExtra(OobReceiver.PROCESS_MESSAGE, "r|" + reg.oobData)
                    .putExtra(OobReceiver.MESSAGE_TYPE, OobReceiver.MessageType.OOB_PUSH_NOTIFICATION));

            // host.describe() is the failure message, so a timeout reports where the flow stopped.
            assertTrue(host.describe(), host.runUntilFinished(60000));
            assertEquals("DONE", reg.state);
            assertEquals(1, server.store.registrations("alice").size());
            assertEquals("Device is activated", ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs even when an assertion fails, so the receiver's URLs are cleared and the
            // server's port is released for later tests.
            OobReceiver.instance().setURLs(null, null);
            server.stop();
        }
    }

    @Test
    public void messageFromExtrasGoesThroughStartListenerAndShowsTheOutcome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OOBHandlerActivity.class)
                .putExtra(OobReceiver.PROCESS_MESSAGE, "b64oobdata")
                .putExtra(OobReceiver.MESSAGE_TYPE, OobReceiver.MessageType.OOB_PUSH_NOTIFICATION);

        // the start listener can stop the processing
        OobReceiver.instance().setStartListener((activity, type, payload) -> {
            // Returning false tells the activity not to go on; it stays unfinished and shows no
            // toast.
            started.add(type + " " + payload);
            return false;
        });
        assertFalse(runUntilFinished(intent).isFinishing());
        assertNull(ShadowToast.getLatestToast());

        // This is an expression lambda, so it returns what add returns, which is true for an
        // ArrayList; this listener lets processing continue.
        OobReceiver.instance().setStartListener((activity, type, payload) -> started.add(type + " " + payload));
        assertTrue(runUntilFinished(intent).isFinishing());
        // b64oobdata is not usable OOB data, so processing ends with INVALID_QR's message.
        assertEquals(ResultType.INVALID_QR.getMessage(RuntimeEnvironment.getApplication()), ShadowToast.getTextOfLatestToast());
        // Both runs called the listener, including the first one that it stopped.
        assertEquals(List.of("OOB_PUSH_NOTIFICATION b64oobdata", "OOB_PUSH_NOTIFICATION b64oobdata"), started);
    }

    @Test
    public void appLinkSkipsStartListenerAndProcessesItsOobData() {
        // link_data is URL-safe Base64 of a JSON object, without padding or line breaks, so it can
        // sit in a query parameter as is.
        String linkData = Base64.encodeToString("{\"oobData\":\"b64oobdata\"}".getBytes(StandardCharsets.UTF_8),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rp.example.com/oob?link_data=" + linkData));
        OobReceiver.instance().setStartListener((activity, type, payload) -> started.add(type + " " + payload));

        assertTrue(runUntilFinished(intent).isFinishing());
        // The listener saw nothing, so app links bypass the start listener.
        assertTrue(started.isEmpty());
        // The oobData taken from the link is still not usable, so the run ends with INVALID_QR's
        // message.
        assertEquals(ResultType.INVALID_QR.getMessage(RuntimeEnvironment.getApplication()), ShadowToast.getTextOfLatestToast());
    }
}
