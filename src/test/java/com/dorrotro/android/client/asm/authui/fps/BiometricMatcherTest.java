/*
 * Drives registration, authentication and a refused match through the ASM, using Robolectric's
 * BiometricPrompt shadow. Each request runs asm.process on a worker thread, which blocks while the
 * prompt is up. The test thread waits until CryptoPrompt has captured the prompt's CryptoObject
 * and callback, then answers as the system would. Those two static fields are the state the shadow
 * and the test share, so a prompt must be shown by start before anything answers it. Signatures in
 * the assertions are checked against the public key taken from the registration.
 */
package com.dorrotro.android.client.asm.authui.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dorrotro.android.host.AsmRequests.assertion;
import static com.dorrotro.android.host.AsmRequests.authenticate;
import static com.dorrotro.android.host.AsmRequests.result;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.dorrotro.android.client.asm.core.uaf.AsmFactory;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AsmRequests;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.uaf.asm.ASM;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.PublicKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * The fingerprint authenticator (BiometricPrompt through BiometricMatcher.StrongMatcher) through the ASM:
 * registration and authentication signed with the prompt's CryptoObject, a failed match refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricMatcherTest.CryptoPrompt.class)
public class BiometricMatcherTest {
    private static final String FACET = "com.example.rp";
    /**
     * One worker thread: asm.process blocks until the prompt is answered, so it cannot run on the
     * test thread, and requests run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Activity host;
    private ASM asm;
    private String head;

    /** Robolectric's prompt, also keeping what the system hands back on success: the CryptoObject and the callback. */
    @Implements(BiometricPrompt.class)
    public static class CryptoPrompt extends ShadowBiometricPrompt {
        /**
         * Written by the shadow on each authenticate call and read by the test. start clears
         * crypto first, so a value left from the previous prompt is not taken for a new one.
         */
        static BiometricPrompt.CryptoObject crypto;
        static BiometricPrompt.AuthenticationCallback callback;

        /**
         * Records the arguments before delegating, so the parent shadow still tracks the session
         * that failCurrentSessionOnce and authenticateCurrentSessionWithError act on.
         */
        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject cryptoObject, CancellationSignal cancel, Executor executor,
                                    BiometricPrompt.AuthenticationCallback authenticationCallback) {
            crypto = cryptoObject;
            callback = authenticationCallback;
            super.authenticate(cryptoObject, cancel, executor, authenticationCallback);
        }
    }

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        asm = AsmFactory.createAsmInstance(context);
        head = AsmRequests.head(asm, FACET, "4e4e#4013");
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private Future<String> start(String request) {
        CryptoPrompt.crypto = null;
        ActivityProxy proxy = ActivityProxy.createFromActivity(host);
        Future<String> future = executor.submit(() -> asm.process(request, proxy, FACET));
        // Polls until the worker has reached the prompt, bounded by 5000. If the prompt never
        // appears, the assertNotNull below fails instead of the test hanging on the future.
        Background.idleUntil(() -> CryptoPrompt.crypto != null, 5000);
        assertNotNull("biometric prompt not shown", CryptoPrompt.crypto);
        return future;
    }

    /** The system recognises the biometric and hands back the CryptoObject it was given. */
    private static void succeed() {
        // The result is built reflectively around the exact CryptoObject the matcher passed in, so
        // the Signature it initialised is the one it gets back and signs with. It must follow
        // start, which ensures callback and crypto are set.
        CryptoPrompt.callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, CryptoPrompt.crypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    @Test
    public void registerAuthenticateAndRefuseAFailedMatch() throws Exception {
        // Register: the prompt unlocks the new key's Signature, which signs the registration assertion
        Future<String> register = start(AsmRequests.register(head));
        succeed();
        JsonObject registered = result(register);
        assertEquals(registered.toString(), 0, registered.get("statusCode").getAsInt());
        byte[] regAssertion = assertion(registered);
        // Tag path 0x3E01 then 0x3E03 gives the bytes holding the new public key. The same bytes
        // are the signed data checked below, with the signature found under 0x3E01, 0x3E08,
        // 0x2E06.
        byte[] krd = TLVCommandEncoder.findTag(regAssertion, 0x3E01, 0x3E03);
        PublicKey publicKey = AsmRequests.publicKey(krd);
        assertTrue(AsmRequests.signs(publicKey, 0x3E03, krd, TLVCommandEncoder.findTag(regAssertion, 0x3E01, 0x3E08, 0x2E06)));

        // Authenticate: signed by the registered key through the prompt's CryptoObject
        Future<String> auth = start(authenticate(head));
        succeed();
        byte[] authAssertion = assertion(result(auth));
        // The authentication assertion nests under 0x3E02, and its 0x3E04 block is what the
        // registered key must have signed.
        byte[] signedData = TLVCommandEncoder.findTag(authAssertion, 0x3E02, 0x3E04);
        assertTrue(AsmRequests.signs(publicKey, 0x3E04, signedData, TLVCommandEncoder.findTag(authAssertion, 0x3E02, 0x2E06)));

        // A finger that does not match: the prompt stays; after too many the system locks the sensor out, the ASM refuses
        Future<String> wrong = start(authenticate(head));
        // The shadow reports one non-matching finger, the main looper is drained so the callback
        // runs, and a short real sleep lets the worker react. The request must still be pending,
        // because a single failure does not end the prompt.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        assertFalse(wrong.isDone());
        // Only the lockout error ends this session; the ASM answers 16 with no assertion in its
        // response data.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        JsonObject refused = result(wrong);
        assertEquals(16, refused.get("statusCode").getAsInt());
        assertFalse(refused.toString(), refused.has("responseData") && refused.getAsJsonObject("responseData").has("assertion"));
    }
}
