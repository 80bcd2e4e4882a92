package com.dorrotro.android.client.asm.authui.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.asm.core.uaf.AsmFactory;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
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

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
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

        JsonArray authenticators = JsonParser.parseString(asm.process("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":0}}", null, FACET))
                .getAsJsonObject().getAsJsonObject("responseData").getAsJsonArray("Authenticators");
        int index = -1;
        for (int i = 0; i < authenticators.size(); i++) {
            if (authenticators.get(i).getAsJsonObject().get("aaid").getAsString().equals(AAID)) index = i;
        }
        head = "{\"asmVersion\":{\"major\":1,\"minor\":0},\"authenticatorIndex\":" + index + ",";
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private Future<String> start(String request) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(host);
        return executor.submit(() -> asm.process(request, proxy, FACET));
    }

    private PINActivity pinPad() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(host).getNextStartedActivity();
            if (intent != null) {
                return Robolectric.buildActivity(PINActivity.class, intent).setup().get();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("PIN screen not started");
    }

    private static void enter(PINActivity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            activity.findViewById(activity.getResources().getIdentifier("numeric_keyboard_button_" + digit, "id", activity.getPackageName())).performClick();
        }
        activity.findViewById(R.id.numeric_keyboard_button_ok).performClick();
    }

    private static JsonObject result(Future<String> future) throws Exception {
        for (int i = 0; i < 1000 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return JsonParser.parseString(future.get()).getAsJsonObject();
    }

    private static byte[] assertion(JsonObject response) {
        return Base64.decode(response.getAsJsonObject("responseData").get("assertion").getAsString(), Base64.URL_SAFE);
    }

    private static byte[] tlv(int tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) tag).putShort((short) value.length).put(value).array();
    }

    private static boolean verifies(PublicKey key, byte[] signed, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(signed);
        return verifier.verify(signature);
    }

    private String authenticate() {
        return head + "\"requestType\":\"Authenticate\",\"args\":{\"appID\":\"https://rp.example\",\"finalChallenge\":\"YXV0aA\"}}";
    }

    @Test
    public void enrolRegisterAuthenticateAndLockOut() throws Exception {
        // Register: the PIN is enrolled on the pin pad (create + confirm), a key pair is made
        Future<String> register = start(head + "\"requestType\":\"Register\",\"args\":{\"appID\":\"https://rp.example\","
                + "\"username\":\"alice\",\"finalChallenge\":\"cmVn\",\"attestationType\":15880}}");
        PINActivity create = pinPad();
        enter(create, "1357");
        enter(create, "1357");
        JsonObject registered = result(register);
        assertEquals(0, registered.get("statusCode").getAsInt());
        byte[] regAssertion = assertion(registered);
        byte[] krd = TLVCommandEncoder.findTag(regAssertion, 0x3E01, 0x3E03);
        byte[] rawKey = TLVCommandEncoder.findTag(krd, 0x2E0C);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(rawKey, 1, 33)), new BigInteger(1, Arrays.copyOfRange(rawKey, 33, 65))),
                parameters.getParameterSpec(ECParameterSpec.class)));
        assertTrue(verifies(publicKey, tlv(0x3E03, krd), TLVCommandEncoder.findTag(regAssertion, 0x3E01, 0x3E08, 0x2E06)));
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(java.util.Collections.list(keyStore.aliases()).stream().anyMatch(a -> a.startsWith("NNL_KS_SFT_UAF_")));

        // Authenticate with the PIN: the assertion is signed by the registered key
        Future<String> auth = start(authenticate());
        enter(pinPad(), "1357");
        byte[] authAssertion = assertion(result(auth));
        byte[] signedData = TLVCommandEncoder.findTag(authAssertion, 0x3E02, 0x3E04);
        assertTrue(verifies(publicKey, tlv(0x3E04, signedData), TLVCommandEncoder.findTag(authAssertion, 0x3E02, 0x2E06)));
        assertTrue(Arrays.equals(TLVCommandEncoder.findTag(krd, 0x2E09), TLVCommandEncoder.findTag(signedData, 0x2E09)));

        // A wrong PIN is refused and the pad stays; after 5 wrong PINs the user is locked out
        Future<String> wrong = start(authenticate());
        PINActivity pad = pinPad();
        enter(pad, "2468");
        assertFalse(pad.isFinishing());
        for (int i = 0; i < 4; i++) {
            enter(pad, "2468");
        }
        assertEquals(16, result(wrong).get("statusCode").getAsInt());

        // while locked out, no PIN screen is offered
        assertEquals(16, result(start(authenticate())).get("statusCode").getAsInt());
        assertNull(shadowOf(host).getNextStartedActivity());

        // the lockout ends after its period (60 s): the right PIN works again
        AuthenticatorDatabaseFactory.createAuthenticatorStore(false, AAID, new CryptoModule(AAID, context), context, null)
                .storeAntiHammeringFailedTime(Long.toString(System.currentTimeMillis() / 1000 - 61));
        Future<String> again = start(authenticate());
        enter(pinPad(), "1357");
        assertEquals(0, result(again).get("statusCode").getAsInt());
    }
}
