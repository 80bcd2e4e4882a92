/*
 * Runs the PIN authenticator end to end through the ASM. Each asm.process call runs on a worker
 * thread while the test types into the PINActivity that the request starts. The first test enrols
 * and registers, checks the signatures and the keystore alias, and authenticates. It then drives
 * five wrong PINs into the anti-hammering lockout and ends the lockout by backdating the stored
 * failure time. The second test checks that a deregistration from another facet leaves this
 * facet's registration in place.
 */
package com.dorrotro.android.client.asm.authui.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dorrotro.android.host.AsmRequests.assertion;
import static com.dorrotro.android.host.AsmRequests.authenticate;
import static com.dorrotro.android.host.AsmRequests.result;
import static com.dorrotro.android.host.Person.enterPin;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.asm.core.uaf.AsmFactory;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AsmRequests;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.uaf.asm.ASM;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabaseFactory;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;
import com.garletra.android.framework.tm.core.prov.CryptoModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * The PIN authenticator through the ASM: enrolment and registration on the pin pad, authentication,
 * wrong PINs and the anti-hammering lockout.
 */
@RunWith(RobolectricTestRunner.class)
public class PINActivityTest {
    private static final String AAID = "4e4e#4015";
    private static final String FACET = "com.example.rp";
    /**
     * A single worker, so asm.process can block on the pin pad while the test thread enters
     * digits.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;
    private Activity host;
    private ASM asm;
    private String head;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        FreshProcess.reset();
        context = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        asm = AsmFactory.createAsmInstance(context);
        head = AsmRequests.head(asm, FACET, AAID);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /**
     * Returns at once. The caller must then take the pin pad with pinPad and enter a PIN, or the
     * request stays pending.
     */
    private Future<String> start(String request) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(host);
        return executor.submit(() -> asm.process(request, proxy, FACET));
    }

    /**
     * Waits for the PINActivity that the worker's request started from host, and returns it.
     */
    private PINActivity pinPad() {
        return Background.startedActivity(host, PINActivity.class).get();
    }

    @Test
    public void enrolRegisterAuthenticateAndLockOut() throws Exception {
        // Register: the PIN is enrolled on the pin pad (create + confirm), a key pair is made
        Future<String> register = start(AsmRequests.register(head));
        PINActivity create = pinPad();
        // Enrolment asks for the same PIN twice, create then confirm, before the key pair is made.
        enterPin(create, "1357");
        enterPin(create, "1357");
        JsonObject registered = result(register);
        assertEquals(0, registered.get("statusCode").getAsInt());
        byte[] regAssertion = assertion(registered);
        byte[] krd = TLVCommandEncoder.findTag(regAssertion, 0x3E01, 0x3E03);
        PublicKey publicKey = AsmRequests.publicKey(krd);
        assertTrue(AsmRequests.signs(publicKey, 0x3E03, krd, TLVCommandEncoder.findTag(regAssertion, 0x3E01, 0x3E08, 0x2E06)));
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The new key is looked up in AndroidKeyStore by the prefix of its alias, not by a full
        // alias.
        assertTrue(java.util.Collections.list(keyStore.aliases()).stream().anyMatch(a -> a.startsWith("NNL_KS_SFT_UAF_")));

        // Authenticate with the PIN: the assertion is signed by the registered key
        Future<String> auth = start(authenticate(head));
        enterPin(pinPad(), "1357");
        byte[] authAssertion = assertion(result(auth));
        byte[] signedData = TLVCommandEncoder.findTag(authAssertion, 0x3E02, 0x3E04);
        assertTrue(AsmRequests.signs(publicKey, 0x3E04, signedData, TLVCommandEncoder.findTag(authAssertion, 0x3E02, 0x2E06)));
        // The 0x2E09 value must be identical in the registration data and in the signed
        // authentication data.
        assertTrue(Arrays.equals(TLVCommandEncoder.findTag(krd, 0x2E09), TLVCommandEncoder.findTag(signedData, 0x2E09)));

        // A wrong PIN is refused and the pad stays; after 5 wrong PINs the user is locked out
        Future<String> wrong = start(authenticate(head));
        PINActivity pad = pinPad();
        // After the first wrong PIN the pad is not finishing, so the user can retry on the same
        // screen. Four more make five, which ends the request with status 16.
        enterPin(pad, "2468");
        assertFalse(pad.isFinishing());
        for (int i = 0; i < 4; i++) {
            enterPin(pad, "2468");
        }
        assertEquals(16, result(wrong).get("statusCode").getAsInt());

        // while locked out, no PIN screen is offered
        assertEquals(16, result(start(authenticate(head))).get("statusCode").getAsInt());
        assertNull(shadowOf(host).getNextStartedActivity());

        // the lockout ends after its period (60 s): the right PIN works again
        AuthenticatorDatabaseFactory.createAuthenticatorStore(false, AAID, new CryptoModule(AAID, context), context, null)
                .storeAntiHammeringFailedTime(Long.toString(System.currentTimeMillis() / 1000 - 61));
        Future<String> again = start(authenticate(head));
        enterPin(pinPad(), "1357");
        assertEquals(0, result(again).get("statusCode").getAsInt());
    }

    @Test
    public void anotherCallersDeregistrationLeavesTheRegistration() throws Exception {
        Future<String> register = start(AsmRequests.register(head));
        PINActivity create = pinPad();
        enterPin(create, "1357");
        enterPin(create, "1357");
        assertEquals(0, result(register).get("statusCode").getAsInt());

        // another app deregisters its keys of the same AppID
        asm.process(head + "\"requestType\":\"Deregister\",\"args\":{\"appID\":\"https://rp.example\",\"keyID\":\"\"}}", null, "com.example.other");

        JsonObject regs = JsonParser.parseString(asm.process(head + "\"requestType\":\"GetRegistrations\"}", null, FACET)).getAsJsonObject();
        // Exactly one appReg is still listed for FACET.
        assertEquals(1, regs.getAsJsonObject("responseData").getAsJsonArray("appRegs").size());
    }
}
