/*
 * Drives MfacIntentActivity the way another app would, sending FIDO operation intents and reading
 * the result intent's UAFIntentType, errorCode and message extras. setUp resets process state,
 * installs the keystore provider and installs a signed caller package. runUafIntent then starts
 * the activity for that caller and answers every screen with PIN until a result is set. regRequest
 * and authRequest build the protocol messages, and firstResponse unpacks the reply. Within the
 * first test the steps must run in order, because authentication and deregistration rely on the
 * key that the registration step left behind.
 */
package com.dorrotro.android.uaf.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.host.Person;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.fidoalliance.uaf.client.UAFMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import androidkeystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MfacIntentActivityTest {

    static final String CALLER = "com.example.relyingparty";
    static final String PIN_AAID = "4e4e#4015";

    @Before
    public void setUp() throws Exception {
        // Resets static state left by earlier tests, since the registration test expects a later
        // authentication to find nothing once it has deregistered.
        FreshProcess.reset();
        AndroidKeyStoreProvider.install();
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        // The caller is an installed package with a signature, and the deregistration step later
        // computes its facet ID from this same package name.
        caller.signatures = new Signature[]{new Signature("0102030405")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);
    }

    /**
     * Builds a one-element Reg request whose policy accepts only the given AAID; CHECK_POLICY
     * reuses it, so an AAID the client lacks, such as "ffff#ffff", yields NO_MATCH.
     */
    static String regRequest(String aaid) {
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"\",\"serverData\":\"c2VydmVy\"},"
                + "\"challenge\":\"H9iW9yA9aAXF_lelQoi_DhUk514Ad8Tqv0zCnCqKDpo\",\"username\":\"alice\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}}]";
    }

    /**
     * Starts the UAF client as another app does and waits for the result intent, each screen answered with {@link #PIN}.
     */
    static Intent runUafIntent(String uafIntentType, String uafProtocolMessage) {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        intent.putExtra("UAFIntentType", uafIntentType);
        // DISCOVER passes null, so no message extra is added at all.
        if (uafProtocolMessage != null) {
            UAFMessage message = new UAFMessage();
            message.uafProtocolMessage = uafProtocolMessage;
            // The message extra is a UAFMessage serialized with Gson, wrapping the protocol
            // message as a string.
            intent.putExtra("message", new Gson().toJson(message));
        }
        ActivityController<MfacIntentActivity> controller = Robolectric.buildActivity(MfacIntentActivity.class, intent);
        // Set before setup() runs the activity's lifecycle, so the calling package is in place
        // from the first callback.
        shadowOf(controller.get()).setCallingPackage(CALLER);
        controller.setup();
        // Polls until the activity has set a result intent, with a limit of 20000, and answers
        // each screen shown meanwhile with PIN; if the limit passes, the assertNotNull below fails
        // with its message.
        Background.answerScreens("the UAF client's result", () -> shadowOf(controller.get()).getResultIntent() != null,
                20000, screen -> Person.answer(screen, PIN));
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertNotNull("No result from the UAF client", result);
        return result;
    }

    /**
     * Every screen, enrollment and later verification alike, gets this same value, so
     * authentication succeeds with the PIN chosen at registration.
     */
    static final String PIN = "159357";

    static String authRequest(String transactionText) {
        // The transaction text goes in as URL-safe Base64 without padding or line breaks, inside a
        // text/plain transaction that accepts only PIN_AAID.
        String content = Base64.encodeToString(transactionText.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\",\"appID\":\"\",\"serverData\":\"c2VydmVy\"},"
                + "\"challenge\":\"Xx9JGVh0D1xTQbR6uKO8cNDb8ijyeH5H9ZD2sRWVLSg\","
                + "\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\"" + content + "\"}],"
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"" + PIN_AAID + "\"]}]]}}]";
    }

    /**
     * Parses the message extra back into a UAFMessage, then its protocol message as a JSON array,
     * and returns element 0; an empty array makes get(0) throw.
     */
    static JsonObject firstResponse(Intent result) {
        UAFMessage message = new Gson().fromJson(result.getStringExtra("message"), UAFMessage.class);
        return JsonParser.parseString(message.uafProtocolMessage).getAsJsonArray().get(0).getAsJsonObject();
    }

    @Test
    public void registersAuthenticatesATransactionAndDeregisters() throws Exception {
        // Registration must come first: the Auth and Dereg steps below use the key it creates.
        Intent registered = runUafIntent("UAF_OPERATION", regRequest(PIN_AAID));
        assertEquals("UAF_OPERATION_RESULT", registered.getStringExtra("UAFIntentType"));
        assertEquals(Outcome.SUCCESS.getUafErrorCode(), registered.getShortExtra("errorCode", (short) -1));
        JsonObject regResponse = firstResponse(registered);
        assertEquals("Reg", regResponse.getAsJsonObject("header").get("op").getAsString());
        assertEquals("UAFV1TLV", regResponse.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertionScheme").getAsString());
        // fcParams is decoded as URL-safe Base64; it must contain the challenge sent in
        // regRequest, so the response is shown to be bound to that request.
        String fcParams = new String(Base64.decode(regResponse.get("fcParams").getAsString(), Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(fcParams.contains("H9iW9yA9aAXF_lelQoi_DhUk514Ad8Tqv0zCnCqKDpo"));

        Intent authenticated = runUafIntent("UAF_OPERATION", authRequest("Pay 10 EUR"));
        assertEquals(Outcome.SUCCESS.getUafErrorCode(), authenticated.getShortExtra("errorCode", (short) -1));
        JsonObject authResponse = firstResponse(authenticated);
        assertEquals("Auth", authResponse.getAsJsonObject("header").get("op").getAsString());
        assertEquals(1, authResponse.getAsJsonArray("assertions").size());

        // The Dereg request's appID must equal the caller's facet ID, computed here with SHA1 for
        // the installed caller package.
        String facetId = AppUtils.computeFacetID(RuntimeEnvironment.getApplication(), CALLER, AppUtils.Algorithm.SHA1);
        Intent deregistered = runUafIntent("UAF_OPERATION",
                "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"" + facetId + "\"},"
                        + "\"authenticators\":[{\"aaid\":\"" + PIN_AAID + "\",\"keyID\":\"\"}]}]");
        assertEquals(Outcome.SUCCESS.getUafErrorCode(), deregistered.getShortExtra("errorCode", (short) -1));

        // Nothing registered any more: the same authentication finds no authenticator
        Intent afterDereg = runUafIntent("UAF_OPERATION", authRequest("Pay 10 EUR"));
        assertEquals(Outcome.NO_MATCH.getUafErrorCode(), afterDereg.getShortExtra("errorCode", (short) -1));
    }

    @Test
    public void discoversAndChecksThePolicy() throws Exception {
        // Discovery sends no protocol message; the reply's discoveryData JSON must list PIN_AAID
        // among availableAuthenticators, matched in its string form.
        Intent discovered = runUafIntent("DISCOVER", null);
        assertEquals("DISCOVER_RESULT", discovered.getStringExtra("UAFIntentType"));
        assertEquals(Outcome.SUCCESS.getUafErrorCode(), discovered.getShortExtra("errorCode", (short) -1));
        JsonObject discoveryData = JsonParser.parseString(discovered.getStringExtra("discoveryData")).getAsJsonObject();
        assertTrue(discoveryData.get("availableAuthenticators").toString().contains(PIN_AAID));

        // The same Reg request used for registration serves as the policy to check, here with the
        // one AAID the client offers.
        Intent accepted = runUafIntent("CHECK_POLICY", regRequest(PIN_AAID));
        assertEquals("CHECK_POLICY_RESULT", accepted.getStringExtra("UAFIntentType"));
        assertEquals(Outcome.SUCCESS.getUafErrorCode(), accepted.getShortExtra("errorCode", (short) -1));

        Intent unknown = runUafIntent("CHECK_POLICY", regRequest("ffff#ffff"));
        assertEquals(Outcome.NO_MATCH.getUafErrorCode(), unknown.getShortExtra("errorCode", (short) -1));
    }
}
