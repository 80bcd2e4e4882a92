/*
 * Exercises OobReceiver against a local FIDO test server: registration and authentication in each
 * accepted message format, cancelling a pending authentication, the versioned custom config, and
 * the refusal of malformed messages. setUp gives each test an AppSDK2, no URLs, and a
 * configuration listener that records events in configEvents; tearDown clears the URLs and stops
 * the server. process hands a message to processMessage, answers the screens it opens with the PIN
 * until the completion listener fires, and then returns the reported ResultType.
 */
package com.dorrotro.android.client.oobsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.content.Context;
import android.net.Uri;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.host.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;
import fidoserver.OobOperations;

@RunWith(RobolectricTestRunner.class)
public class OobReceiverTest {
    /**
     * Configuration callbacks in the order they came, each as saved or incorrect.
     */
    private final List<String> configEvents = new ArrayList<>();
    private Context context;
    private FidoServer server;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        new AppHost(); // the app is installed and signed, as on a device
        // Port 0 lets the server choose a free port; server.url() gives its address.
        server = FidoServer.start(0);
        OobReceiver.instance().setAppSDK2(new AppSDK2(context, ProtocolType.UAF));
        // No URLs by default; tests that need them set them, and one test clears them so the URL
        // is taken from the message.
        OobReceiver.instance().setURLs(null, null);
        OobReceiver.instance().setConfigurationListener(new OobReceiver.ConfigurationListener() {
            @Override
            public void configurationDidSave() {
                configEvents.add("saved");
            }

            @Override
            public void configurationWasIncorrect() {
                configEvents.add("incorrect");
            }
        });
    }

    @After
    public void tearDown() {
        OobReceiver.instance().setURLs(null, null);
        server.stop();
    }

    /** The outcome processMessage reports to its completion listener. */
    private static final class Completion implements OobReceiver.ICompletionListener {
        /**
         * Reaches zero on the first onComplete; a later call would only overwrite result.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written before countDown and read after await, which the latch orders, so the reader
         * sees the value.
         */
        ResultType result;

        @Override
        public void onComplete(ActivityProxy activity, ResultType resultType, String refID, AppSDK2.Operation operation) {
            result = resultType;
            done.countDown();
        }
    }

    /**
     * Processes an OOB message as the app does while the main looper runs; starts the screens the app starts, picks
     * the PIN authenticator and enters the PIN (twice when enrolling); returns the outcome.
     */
    private ResultType process(String message) throws Exception {
        return process(message, null);
    }

    private ResultType process(String message, java.util.HashMap<String, String> extras) throws Exception {
        Completion completion = new Completion();
        OobReceiver.instance().processMessage(ActivityProxy.createFromAppContext(context, true), message, completion, extras);
        // Answers each screen the operation opens with the PIN until the latch reaches zero, for
        // at most 60000 ms.
        Background.answerScreens("the OOB operation", () -> completion.done.getCount() == 0, 60000,
                screen -> Person.answer(screen, "258369"));
        // The latch should already be zero here; the short wait fails the test if answering
        // stopped at the time limit instead.
        assertTrue(completion.done.await(1, TimeUnit.SECONDS));
        return completion.result;
    }

    @Test
    public void registersThenAuthenticatesWithEachMessageFormat() throws Exception {
        OobOperations oob = OobOperations.of(server);
        OobReceiver.instance().setURLs(server.url() + "/fido/reg", server.url() + "/fido/auth");

        OobOperations.Session reg = oob.issue("r", "alice");
        // With the URLs set above, an r| message completes the registration and the server stores
        // exactly one registration for the user.
        assertEquals(ResultType.SUCCESS, process("r|" + reg.oobData));
        assertEquals("DONE", reg.state);
        assertEquals(1, server.store.registrations("alice").size());

        // Issued with no user; the assertion after it shows the server tied the sign-in to the
        // user registered above.
        OobOperations.Session auth = oob.issue("a", null);
        assertEquals(ResultType.SUCCESS, process("a|" + auth.oobData));
        assertEquals("alice", auth.user);

        // the server's URL in the message when the app set none; or all of it inside a link
        OobReceiver.instance().setURLs(null, null);
        auth = oob.issue("a", "alice");
        // A base URL before the a| part names the server; this form also appends the oobRefId as a
        // fourth field.
        assertEquals(ResultType.SUCCESS, process(server.url() + "/fido|a|" + auth.oobData + "|" + auth.oobRefId));
        assertEquals("DONE", auth.state);
        auth = oob.issue("a", "alice");
        // The same base-URL message, percent-encoded into the nnl-oobdata query parameter of an
        // https link.
        assertEquals(ResultType.SUCCESS, process("https://rp.example.com/signin?nnl-oobdata="
                + Uri.encode(server.url() + "/fido|a|" + auth.oobData)));
        assertEquals("DONE", auth.state);
    }

    @Test
    public void rejectedPendingAuthIsCanceledAtTheServer() throws Exception {
        OobReceiver.instance().setURLs(server.url() + "/fido/reg", server.url() + "/fido/auth");
        OobOperations.Session auth = OobOperations.of(server).issue("a", null);
        java.util.HashMap<String, String> extras = new java.util.HashMap<>();
        // With this extra the receiver rejects the pending authentication instead of completing
        // it.
        extras.put("cancelPendingAuth", "true");

        assertEquals(ResultType.CANCELED, process("a|" + auth.oobData, extras));
        // The server's session records the rejection as well.
        assertEquals("CANCELED", auth.state);
        // the server refuses a canceled operation: 4450
        assertEquals(ResultType.CANCELED, process("a|" + auth.oobData));
    }

    @Test
    public void configIsKeptWithItsVersionAndReadBack() {
        OobReceiver receiver = OobReceiver.instance();
        // The first default for version 1 is stored.
        receiver.setDefaultConfig(context, "{\"version\":\"1\",\"color\":\"red\"}");
        // the same version is not replaced by a default
        receiver.setDefaultConfig(context, "{\"version\":\"1\",\"color\":\"blue\"}");
        // red remains, because the blue default carried the same version.
        assertEquals("red", receiver.getCustomConfig(context).get("color").getAsString());

        // processConfig returns true for each JSON object, whether it is kept or refused; the
        // listener events tell which.
        assertTrue(receiver.processConfig(context, "{\"version\":\"1\",\"color\":\"green\"}"));
        // another version, or none, is refused and the kept config stays
        assertTrue(receiver.processConfig(context, "{\"version\":\"2\",\"color\":\"black\"}"));
        assertTrue(receiver.processConfig(context, "{\"color\":\"white\"}"));
        // what is not a JSON object is no config at all
        assertFalse(receiver.processConfig(context, "a|b64oobdata"));

        // Only the version 1 update took effect.
        assertEquals("green", receiver.getCustomConfig(context).get("color").getAsString());
        // green was saved, black and white were refused, and the non-JSON string raised no event.
        assertEquals(List.of("saved", "incorrect", "incorrect"), configEvents);
    }

    @Test
    public void malformedMessagesAreRefusedAsInvalidQr() throws InterruptedException {
        // A payload with no type prefix, a link without nnl-oobdata, and the empty string.
        for (String message : new String[] {"b64oobdata", "https://rp.example.com/oob?x=1", ""}) {
            Completion completion = new Completion();
            // The overload without extras; no screens are answered here, so each message must
            // complete without UI.
            OobReceiver.instance().processMessage(ActivityProxy.createFromAppContext(context, false), message, completion);
            // Waits up to 10 s, since the callback may arrive on another thread.
            assertTrue(completion.done.await(10, TimeUnit.SECONDS));
            // The message is the assertion label, so a failure names the input that was accepted.
            assertEquals(message, ResultType.INVALID_QR, completion.result);
        }
    }
}
