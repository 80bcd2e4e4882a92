package com.dorrotro.android.host;

import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dorrotro.android.uaf.asm.ASM;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Requests to the ASM as the UAF client sends them (for the relying party https://rp.example and user alice), and
 * what a relying party checks in the answers: the UAFV1TLV assertion, its key and its signatures.
 */
public final class AsmRequests {
    private AsmRequests() {
    }

    /** The start of a request to the authenticator {@code aaid} (by its index in the ASM's GetInfo answer). */
    public static String head(ASM asm, String facet, String aaid) {
        // If several authenticators carry the aaid, the last one's index is used. The assertion
        // message shows the full list when none does.
        JsonArray authenticators = JsonParser.parseString(asm.process("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":0}}", null, facet))
                .getAsJsonObject().getAsJsonObject("responseData").getAsJsonArray("Authenticators");
        int index = -1;
        for (int i = 0; i < authenticators.size(); i++) {
            if (authenticators.get(i).getAsJsonObject().get("aaid").getAsString().equals(aaid)) index = i;
        }
        assertTrue(authenticators.toString(), index >= 0);
        return "{\"asmVersion\":{\"major\":1,\"minor\":0},\"authenticatorIndex\":" + index + ",";
    }

    public static String register(String head) {
        return head + "\"requestType\":\"Register\",\"args\":{\"appID\":\"https://rp.example\","
                + "\"username\":\"alice\",\"finalChallenge\":\"cmVn\",\"attestationType\":15880}}";
    }

    public static String authenticate(String head) {
        return head + "\"requestType\":\"Authenticate\",\"args\":{\"appID\":\"https://rp.example\",\"finalChallenge\":\"YXV0aA\"}}";
    }

    /** Runs the main looper until the ASM answers (up to 10 s); its answer. */
    public static JsonObject result(Future<String> future) throws Exception {
        // The result of the wait is ignored. If the ASM has not answered, get throws
        // TimeoutException after 1 s.
        Background.idleUntil(future::isDone, 10000);
        return JsonParser.parseString(future.get(1, TimeUnit.SECONDS)).getAsJsonObject();
    }

    public static byte[] assertion(JsonObject response) {
        return Base64.decode(response.getAsJsonObject("responseData").get("assertion").getAsString(), Base64.URL_SAFE);
    }

    /** The P-256 public key (tag 0x2E0C, uncompressed point) of a registration's key data {@code krd}. */
    public static PublicKey publicKey(byte[] krd) throws GeneralSecurityException {
        // The key is 65 bytes: one format byte, then the 32-byte X and the 32-byte Y. The format
        // byte is skipped, and BigInteger(1, …) reads the coordinates as unsigned.
        byte[] rawKey = TLVCommandEncoder.findTag(krd, 0x2E0C);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(rawKey, 1, 33)), new BigInteger(1, Arrays.copyOfRange(rawKey, 33, 65))),
                parameters.getParameterSpec(ECParameterSpec.class)));
    }

    /** Whether {@code signature} is {@code key}'s signature of the TLV element {@code tag} holding {@code value}. */
    public static boolean signs(PublicKey key, int tag, byte[] value, byte[] signature) throws GeneralSecurityException {
        // In P1363 format the signature is the raw r and s joined together, not DER.
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        // The signed bytes are the whole TLV element: a 2-byte tag and a 2-byte length, both
        // little-endian, then the value. For example, tag 0x2E0C with a 65-byte value starts 0C 2E
        // 41 00.
        verifier.update(ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) tag).putShort((short) value.length).put(value).array());
        return verifier.verify(signature);
    }
}
