/*
 * Robolectric tests that drive ManageActivity against a local FidoServer, which setUp starts fresh
 * for each test after resetting process state, and which tearDown stops. Each test seeds the
 * server's store, then manageAlice places the SDK, session and extras in ManageActivity's static
 * fields and launches it through an AppHost. The test then polls with await, which idles the host
 * between checks, until the screen or the store shows the expected state. await reads host, so it
 * works only after manageAlice has run.
 */
package com.dorrotro.android.passportsdksvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.google.gson.JsonArray;

import fidoserver.FidoServer;
import fidoserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {
    private FidoServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        // Port 0 is passed here, and the server's actual address is read back later through
        // server.url().
        server = FidoServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A registration of alice's PIN authenticator on the server, as a finished registration leaves it. */
    private void registered(String name, long created) {
        Store.Registration r = new Store.Registration();
        r.user = "alice";
        r.aaid = "4e4e#4005";
        // A random 32-character keyID gives each call its own key, so repeated calls add separate
        // registrations.
        r.keyID = Store.random(32);
        JsonArray handle = new JsonArray();
        handle.add("uaf");
        handle.add(r.aaid);
        handle.add(r.keyID);
        // The handle is the URL-safe Base64 of the JSON array ["uaf", aaid, keyID], built from the
        // same fields set just above.
        r.handle = Base64.getUrlEncoder().encodeToString(handle.toString().getBytes(StandardCharsets.UTF_8));
        r.authenticatorName = name;
        r.deviceId = "device";
        r.deviceInfo = "Phone";
        r.createdTimeStamp = created;
        // The last-used time equals the creation time, so the registration looks unused since it
        // was made.
        r.lastUsedTimeStamp = created;
        server.store.add(r);
    }

    private void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails
            // after 60 seconds with the host's description in the message.
            assertTrue("timed out waiting for " + what + "; " + host.describe(), System.currentTimeMillis() < end);
            host.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so the lambda-driven loop needs no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    private static void confirmDialog() {
        // Takes the most recent dialog, so it must be called right after the dialog under test has
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    /** Opens alice's manage screen, as the app does. */
    private void manageAlice() {
        SessionData session = new SessionData();
        session.put("userName", "alice");
        // These statics are set before host.start, so they are in place when the activity starts.
        ManageActivity.mAppSDKPlus = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg",
                server.url() + "/fido/auth", null, false), RuntimeEnvironment.getApplication());
        ManageActivity.mSessionData = session;
        ManageActivity.mExtras = new HashMap<>();
        host = new AppHost();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ManageActivity.class));
    }

    @Test
    public void listsRenamesAndRemovesRegistrations() {
        server.store.addUser("alice");
        registered("PIN", System.currentTimeMillis() - 60000);
        // Office is created a minute after PIN and is added to the store second.
        registered("Office", System.currentTimeMillis());
        manageAlice();
        await("the list", () -> host.visibleTexts().contains("PIN") && host.visibleTexts().contains("Office"));

        // rename the newest (listed first) in its dialog: UPDATE_REG, then the list refreshes on RENAME_REG
        host.tap(R.id.list_item_rename_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_rename_reg)).setText("Work");
        confirmDialog();
        await("the renamed registration", () -> host.visibleTexts().contains("Work"));
        // The renamed entry is Office, the second one added, which the test reads at index 1 of
        // the store's list.
        assertEquals("Work", server.store.registrations("alice").get(1).authenticatorName);

        // remove one, confirmed: DELETE_REG, then the list refreshes
        host.tap(R.id.list_item_remove_button);
        confirmDialog();
        // Both the store and the screen are checked, so the test waits for the server delete and
        // for the list refresh.
        await("one registration left", () -> server.store.registrations("alice").size() == 1
                && !host.visibleTexts().contains("Work"));
        assertTrue(host.visibleTexts().contains("PIN"));

        // remove all, confirmed
        host.tap(R.id.btnRemoveAll);
        confirmDialog();
        await("no registration left", () -> server.store.registrations("alice").isEmpty()
                && !host.visibleTexts().contains("PIN"));

        host.currentActivity().onBackPressed();
        // The back press must finish the activity within 5000 ms, and the result it reports is
        // RESULT_CANCELED.
        assertTrue(host.runUntilFinished(5000));
        assertEquals(Activity.RESULT_CANCELED, host.resultCode());
    }

    @Test
    public void listTheServerCannotGiveShowsTheError() {
        // The server is stopped before the screen opens, so the list request cannot connect.
        server.stop();
        manageAlice();
        // The expected toast text comes from the same ResultType message the app shows for a
        // connection error.
        String error = ResultType.CONNECTION_ERROR.getErrorMessage(RuntimeEnvironment.getApplication());
        await("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
