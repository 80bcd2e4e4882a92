/*
 * Checks the QR-code sessions of AppSDKPlus. In one case a sign-in QR code is polled until another
 * device, played by this same app through OobReceiver, completes it. In the other, a registration
 * QR wait is cancelled. setUp gives OobReceiver an AppSDK2 for UAF so it can process OOB messages.
 * readOnOtherDevice feeds raw OOB data to it, answers each PIN screen once the ready condition
 * holds, and expects exactly one SUCCESS.
 */
package com.dorrotro.android.client.appsdk_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.host.Person;
import com.google.gson.JsonObject;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;
import fidoserver.OobOperations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QRCodeSessionTest {
    private FidoServer server;
    private AppSDKPlus sdk;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AndroidKeyStoreProvider.install();
        new AppHost(); // the app is installed and signed, as on a device
        server = FidoServer.start(0);
        sdk = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg", server.url() + "/fido/auth", null, false),
                RuntimeEnvironment.getApplication());
        // OobReceiver needs an AppSDK2 before processMessage is called.
        OobReceiver.instance().setAppSDK2(new AppSDK2(RuntimeEnvironment.getApplication(), ProtocolType.UAF));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The other device (this app) reads OOB data; alice enters her PIN on each screen once {@code ready} holds. */
    private static void readOnOtherDevice(String rawData, BooleanSupplier ready) {
        // A thread-safe list, since the completion listener may add to it on another thread while
        // the screen loop's condition reads it.
        List<ResultType> results = new CopyOnWriteArrayList<>();
        OobReceiver.instance().processMessage(ActivityProxy.createFromAppContext(RuntimeEnvironment.getApplication(), true),
                rawData, new OobReceiver.ICompletionListener() {
                    @Override
                    public void onComplete(ActivityProxy activity, ResultType result, String refID, AppSDK2.Operation operation) {
                        results.add(result);
                    }
                });
        // Answers screens until a result arrives or 60 seconds pass. Each screen first waits up to
        // 10 seconds for ready, then gets the PIN.
        Background.answerScreens("the OOB operation", () -> !results.isEmpty(), 60000, screen -> {
            Background.idleUntil(ready, 10000);
            Person.answer(screen, "258369");
        });
        assertEquals(List.of(ResultType.SUCCESS), results);
    }

    @Test
    public void signInOnAnotherDeviceIsPolledUntilDone() throws Exception {
        // Registering through a registration session first gives the test user an authenticator on
        // this device to sign in with. The raw data joins the server URL, "/fido", the session's
        // type and its OOB data with "|".
        OobOperations.Session reg = OobOperations.of(server).issue("r", "alice");
        readOnOtherDevice(server.url() + "/fido|r|" + reg.oobData, () -> true);
        List<String> qrTypes = new CopyOnWriteArrayList<>();
        FidoServer.Operation[] start = new FidoServer.Operation[1];
        // Records the qrType of each START_OOB_AUTH request, then hands the call to the handler
        // server.on returns.
        start[0] = server.on("START_OOB_AUTH", c -> {
            qrTypes.add(c.body.getAsJsonObject("oobMode").get("qrType").getAsString());
            return start[0].handle(c);
        });
        HashMap<String, String> extras = new HashMap<>();
        extras.put("qrType", "APP_ANY_RP");
        QRCodeSession session = sdk.getQRCodeForAuth(new SessionData(), extras);
        // The qrType extra reaches the server once, inside oobMode.
        assertEquals(List.of("APP_ANY_RP"), qrTypes);
        Bitmap bitmap = session.getBitmap();
        // The QR bitmap is 600 by 600 pixels.
        assertEquals(600, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());

        List<String> pending = new CopyOnWriteArrayList<>();
        // waitForResult blocks until the session ends, so it runs off the test thread while the
        // other device works.
        FutureTask<Void> wait = Background.start(() -> {
            session.waitForResult(new QRCodeSession.IOnQRPendingListener() {
                @Override
                public void onPending(JsonObject additionalInfo) {
                    pending.add(additionalInfo.getAsJsonObject("device").get("info").getAsString());
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            });
            return null;
        });
        // the wait sees the other device working on it before alice enters her PIN there
        readOnOtherDevice(session.getModeResult().rawData, () -> !pending.isEmpty());
        wait.get(10, TimeUnit.SECONDS);
        // Exactly one pending notice arrived, carrying the device info the server stored for the
        // registration.
        assertEquals(List.of(server.store.registrations("alice").get(0).deviceInfo), pending);
        // The finished session's profile data names the signed-in user.
        assertEquals("alice", session.getAuthenticationData().profileData.get("userName"));
    }

    @Test
    public void cancelWaitStopsWaitingAndCancelsOnTheServer() {
        SessionData signedIn = new SessionData(); // alice, signed in, shows a QR code to register another device
        // The session token comes from the server's store, as a signed-in user's would.
        signedIn.put("session", server.store.openSession("alice"));
        HashMap<String, String> extras = new HashMap<>();
        // The reference ID lets the test look up the same session on the server afterwards.
        extras.put("oobRefId", "qr-1");
        QRCodeSession session = sdk.getQRCodeForReg(signedIn, extras);
        try {
            // isCanceled answers true at once, so waitForResult must end with an AppSDKException
            // of type CANCELED rather than return.
            session.waitForResult(new QRCodeSession.IOnQRPendingListener() {
                @Override
                public void onPending(JsonObject additionalInfo) {
                }

                @Override
                public boolean isCanceled() {
                    return true;
                }
            });
            fail("waitForResult returned after cancelWait");
        } catch (AppSDKException e) {
            assertEquals(ResultType.CANCELED, e.getResultType());
        }
        // Cancelling the wait also cancels the session on the server.
        assertEquals("CANCELED", OobOperations.of(server).session("qr-1").state);
    }
}
