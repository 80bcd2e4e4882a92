/*
 * Runs each passport SDK operation as a calling app would. It builds a JSON params object, starts
 * PassportSDKIntentActivity with it as an extra, and lets AppHost answer the PIN pad and the
 * transaction confirmation. It then unwraps the result intent's "message" down to its
 * uafProtocolMessage. Tests compare that message's ResultType and check the server's store for
 * what the operation changed. setUp installs the keystore provider, resets process state and
 * starts a fresh server, so every test starts with no registrations.
 */
package com.dorrotro.android.passportsdksvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dorrotro.android.client.asm.authui.pin.PINActivity;
import com.dorrotro.android.client.utils.ConfirmationActivity;
import com.dorrotro.android.host.AppHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.dorrotro.android.client.utils.FreshProcess;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;
import fidoserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The operations another app runs by intent, against the FIDO server stand-in, the PIN pad answered as a person would. */
@RunWith(RobolectricTestRunner.class)
public class PassportSDKIntentActivityTest {
    /**
     * Its store is what the tests read back to see each operation's effect.
     */
    private FidoServer server;
    /** The button the user presses on the transaction confirmation, and the texts it showed. */
    private int confirmButton = com.dorrotro.android.common.R.id.authorize_button;
    /**
     * Fills up across every passport call in one test, so a contains check sees all confirmation
     * screens shown so far.
     */
    private final List<String> confirmationTexts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        FreshProcess.reset();
        server = FidoServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs one passportsdkparams operation as a caller app would; returns the uafProtocolMessage. */
    private JsonObject passport(String method, JsonObject params) {
        // These keys are added to the caller's own params object, so the object passed in is
        // changed.
        params.addProperty("method", method);
        params.addProperty("regServerURL", server.url() + "/fido/reg");
        params.addProperty("authServerURL", server.url() + "/fido/auth");
        AppHost host = new AppHost();
        // The handlers are registered before start, so AppHost can answer each screen as it
        // appears. split("") yields one string per digit, and each is tapped by its label before
        // OK.
        host.onScreen(PINActivity.class, a -> {
            for (String digit : "258369".split("")) {
                host.tap(digit);
            }
            host.tap("OK");
        });
        // The texts are recorded before the tap, because the tap ends the screen. confirmButton is
        // read when the screen appears, so a test changes it before calling passport.
        host.onScreen(ConfirmationActivity.class, a -> {
            confirmationTexts.addAll(host.visibleTexts());
            host.tap(confirmButton);
        });
        host.start(new Intent(RuntimeEnvironment.getApplication(), PassportSDKIntentActivity.class)
                .putExtra(PassportSDKIntentActivity.PASSPORT_SDK_PARAMS, params.toString()));
        // Waits up to 60 s for the activity to finish, with host.describe() as the message if it
        // does not.
        assertTrue(host.describe(), host.runUntilFinished(60000));
        // The activity finishes with RESULT_OK even when the operation fails; a failure shows only
        // in ResultType, as the PROTOCOL_ERROR and CANCELED tests show.
        assertEquals(Activity.RESULT_OK, host.resultCode());
        // The result is nested two levels deep: the "message" extra is JSON whose
        // uafProtocolMessage field is itself a JSON string.
        JsonObject message = JsonParser.parseString(host.resultData().getStringExtra("message")).getAsJsonObject();
        return JsonParser.parseString(message.get("uafProtocolMessage").getAsString()).getAsJsonObject();
    }

    private String resultType(String method, JsonObject params) {
        return passport(method, params).get("ResultType").getAsString();
    }

    /**
     * Gives params that hold only sessionData.userName.
     */
    private static JsonObject session(String user) {
        JsonObject params = new JsonObject();
        JsonObject sd = new JsonObject();
        sd.addProperty("userName", user);
        params.add("sessionData", sd);
        return params;
    }

    /** Registers alice on the pin pad; returns her registration on the server. */
    private Store.Registration registerAlice() {
        // Asserts exactly one registration, so each test calls this at most once, on its fresh
        // server.
        JsonObject result = passport("register", session("alice"));
        assertEquals(result.toString(), "SUCCESS", result.get("ResultType").getAsString());
        assertTrue(result.getAsJsonObject("sessionData").has("session"));
        assertEquals(1, server.store.registrations("alice").size());
        return server.store.registrations("alice").get(0);
    }

    /** The AppID the server gave the app: its facet ID (a plain-HTTP server can't serve facets). */
    private String appId() {
        // Uses the first id of the first trustedFacets entry in the store.
        return server.store.trustedFacets().getAsJsonArray("trustedFacets").get(0).getAsJsonObject()
                .getAsJsonArray("ids").get(0).getAsString();
    }

    @Test
    public void unknownMethodGivesProtocolError() {
        // The params hold only what passport adds, so the unknown method itself is what fails.
        assertEquals("PROTOCOL_ERROR", resultType("frobnicate", new JsonObject()));
    }

    @Test
    public void serverStatusGivesItsResultType() {
        // the server does not know the user: 4430
        assertEquals("SERVER_USER_NOT_FOUND", resultType("authenticate", session("nobody")));
    }

    @Test
    public void registerAuthenticateAndTransact() {
        // Authenticating and then transacting reuse the single key this registration made.
        registerAlice();
        JsonObject auth = passport("authenticate", session("alice"));
        assertEquals(auth.toString(), "SUCCESS", auth.get("ResultType").getAsString());
        assertTrue(auth.getAsJsonObject("sessionData").has("session"));
        JsonObject tx = session("alice");
        tx.addProperty("transactionID", "tx-42");
        assertEquals("SUCCESS", resultType("transact", tx));
        assertTrue(confirmationTexts.toString(), confirmationTexts.contains("Confirm transaction tx-42"));
    }

    @Test
    public void declinedTransactionIsNotSigned() {
        Store.Registration reg = registerAlice();
        long lastUsed = reg.lastUsedTimeStamp;
        // The decline button is chosen before transact; the handler reads it when the confirmation
        // appears.
        confirmButton = com.dorrotro.android.common.R.id.decline_button;
        JsonObject tx = session("alice");
        tx.addProperty("transactionID", "tx-43");
        // Declining gives CANCELED, yet the confirmation was still shown with the transaction ID.
        assertEquals("CANCELED", resultType("transact", tx));
        assertTrue(confirmationTexts.toString(), confirmationTexts.contains("Confirm transaction tx-43"));
        // no FINISH_AUTH: the server did not see the key used
        assertEquals(lastUsed, server.store.byHandle(reg.handle).lastUsedTimeStamp);
    }

    @Test
    public void updateAndDeregisterByHandle() {
        Store.Registration reg = registerAlice();
        // jsonRegAuthrInfo is an org.json JSONObject, written as AppSdkPlusJson.serialize() writes it
        JsonObject update = session("alice");
        // The handle goes under nameValuePairs, matching the serialized JSONObject.
        update.add("jsonRegAuthrInfo", JsonParser.parseString("{\"nameValuePairs\":{\"handle\":\"" + reg.handle + "\"}}"));
        update.add("regData", JsonParser.parseString("{\"authenticatorName\":\"Work phone\"}"));
        assertEquals("SUCCESS", resultType("update", update));
        assertEquals("Work phone", server.store.byHandle(reg.handle).authenticatorName);

        JsonObject dereg = session("alice");
        // The same element is reused, so deregister targets exactly the registration that was
        // renamed.
        dereg.add("jsonRegAuthrInfo", update.get("jsonRegAuthrInfo"));
        assertEquals("SUCCESS", resultType("deregister", dereg));
        assertEquals(0, server.store.registrations("alice").size());
    }

    @Test
    public void checksFollowLocalRegistrations() {
        // These two checks come before any registration exists, and both still succeed.
        assertEquals("SUCCESS", resultType("hasPlatformAuthenticator", new JsonObject()));
        assertEquals("SUCCESS", resultType("checkRegPossible", session("alice")));
        Store.Registration reg = registerAlice();
        // Checked after registering, so the key just made is what allows authentication and
        // transactions.
        assertEquals("SUCCESS", resultType("checkAuthPossible", session("alice")));
        JsonObject tx = session("alice");
        tx.addProperty("transactionID", "tx-42");
        assertEquals("SUCCESS", resultType("checkTransPossible", tx));
        // by AppID, checked for the app's own facet (a blank AppID), where the caller's keys do not count
        JsonObject byAppId = new JsonObject();
        byAppId.addProperty("appIDUrl", "");
        // A blank appIDUrl is given with no user.
        assertEquals("NO_MATCH", resultType("checkAuthPossible", byAppId));

        JsonObject clear = new JsonObject();
        // The server's facet ID and the registered aaid pick out exactly the key to clear.
        clear.addProperty("appIDUrl", appId());
        clear.addProperty("aaid", reg.aaid);
        assertEquals("SUCCESS", resultType("clearLocalRegistrations", clear));
    }

    @Test
    public void oidcSignInGivesTheTokens() {
        registerAlice();
        JsonObject oidc = session("alice");
        // The extras are passed through to the OIDC adapter as a JSON object.
        oidc.addProperty("serverAdapter", "OIDC");
        oidc.add("extras", JsonParser.parseString("{\"client_id\":\"bank-app\",\"redirect_uri\":\"https://rp.example/cb\","
                + "\"nonce\":\"n-0S6\",\"state\":\"af0ifjsldkj\"}"));
        JsonObject result = passport("authenticate", oidc);
        assertEquals(result.toString(), "SUCCESS", result.get("ResultType").getAsString());
        JsonObject tokens = result.getAsJsonObject("sessionData");
        assertTrue(tokens.toString(), tokens.has("id_token") && tokens.has("access_token"));
        // The request's state value has to come back unchanged with the tokens.
        assertEquals("af0ifjsldkj", tokens.get("state").getAsString());
    }
}
