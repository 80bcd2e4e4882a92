/*
 * Derives a one-line challenge string from a numeric PIN and transaction data. generateChallenge
 * joins the transaction text, the aaid and the Base64-decoded biometric challenge into one salt
 * and hashes it with SHA-256. It then packs the PIN, the hashed salt, the iteration count and the
 * bit length into a PBEKeySpec. getHmacSHA256 turns that spec's password into a keyed Mac, and
 * pbkdf2 runs the iterations with it. The output is unpadded URL-safe Base64, and checked crypto
 * failures surface as IllegalArgumentException.
 */
package com.dorrotro.android.client.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEKeySpec;

public class PBKDF2Helper {
    // PBKDF2 key derivation with the given, already initialized HMAC
    private static byte[] pbkdf2(Mac mac, byte[] salt, int iterations, int dkLen) throws ShortBufferException {
        // The block count is the ceiling of dkLen / hLen, and the last block keeps only the
        // remainder. With HMAC-SHA256 (hLen 32), dkLen 40 gives 2 blocks taking 8 bytes from the
        // last, dkLen 32 gives 1 full block, and dkLen 0 gives no blocks and an empty array.
        int hLen = mac.getMacLength();
        int dkLenBlocks = (dkLen + hLen - 1) / hLen;
        int dkLenLastBlockLen = dkLen - (dkLenBlocks - 1) * hLen;

        byte[] dk = new byte[dkLen];

        // ui holds the latest HMAC output, and u holds the running XOR of all outputs for the
        // current block.
        byte[] ui = new byte[hLen];
        byte[] u = new byte[hLen];

        byte[] i = new byte[4];
        for (int blockNum = 1; blockNum <= dkLenBlocks; blockNum++) {
            // doFinal resets the Mac, so each block starts again from the salt under the same key.
            mac.update(salt);

            i[3] = (byte) (blockNum);
            i[2] = (byte) ((blockNum >> 8) & 0xff);
            i[1] = (byte) ((blockNum >> 16) & 0xff);
            i[0] = (byte) ((blockNum >> 24) & 0xff);

            mac.update(i);
            mac.doFinal(ui, 0);
            System.arraycopy(ui, 0, u, 0, hLen);

            // An iteration count of 1 or less skips this loop and leaves u as the first output.
            for (int j = 2; j <= iterations; j++) {
                mac.update(ui);
                mac.doFinal(ui, 0);

                for (int k = 0; k < hLen; k++) {
                    u[k] ^= ui[k];
                }
            }

            // The last block is cut to the remaining length so the copy stays inside dk.
            if (blockNum == dkLenBlocks)
                System.arraycopy(u, 0, dk, (blockNum - 1) * hLen, dkLenLastBlockLen);
            else
                System.arraycopy(u, 0, dk, (blockNum - 1) * hLen, hLen);
        }
        return dk;
    }

    public static String generateChallenge(final long pin, final String transactionText, final String aaid, final String biometricChallengeBase64, final int iterationCount, final int derivedKeyLen) {
        byte[] biometricChallenge;
        byte[] saltBytes;
        String oldSalt = transactionText + aaid;
        biometricChallenge = Base64.decode(biometricChallengeBase64, Base64.URL_SAFE | Base64.NO_PADDING);

        saltBytes = new byte[oldSalt.getBytes().length + biometricChallenge.length];
        System.arraycopy(oldSalt.getBytes(), 0, saltBytes, 0, oldSalt.getBytes().length);
        System.arraycopy(biometricChallenge, 0, saltBytes, oldSalt.getBytes().length, biometricChallenge.length);
        MessageDigest messageDigest;
        byte[] hashedSalt;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            hashedSalt = messageDigest.digest(saltBytes);
            // The password is the PIN's decimal text, so 1234 becomes "1234". derivedKeyLen is in
            // bits and is turned into bytes when pbkdf2 is called, so 256 yields 32 bytes.
            PBEKeySpec keySpec = new PBEKeySpec(String.valueOf(pin).toCharArray(), hashedSalt, iterationCount, derivedKeyLen);
            final Mac hmacsha256 = getHmacSHA256(keySpec, "HmacSHA256");
            byte[] pbkdf2sha256 = pbkdf2(hmacsha256, keySpec.getSalt(), keySpec.getIterationCount(), (keySpec.getKeyLength() / Byte.SIZE));
            return Base64.encodeToString(pbkdf2sha256, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | ShortBufferException | InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Mac getHmacSHA256(final PBEKeySpec keySpec, final String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
        final Mac mac = Mac.getInstance(algorithm);
        final char[] passwd = keySpec.getPassword();
        // Copies only up to the buffer's limit, because the backing array can be longer than the
        // encoded text.
        final ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(passwd));
        final int len = bb.limit();
        final byte[] passwdBytes = new byte[len];
        bb.get(passwdBytes, 0, len);
        mac.init(new PasswordSecretKey(mac, passwdBytes));
        return mac;
    }
}
