package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Android Keystore operations of the KeyStore kernel: key pairs per registration, signatures,
 * attestation chains and the wrapping of kernel data with an AES key.
 */
public class KSUtils {
    private static final String TAG = "KSUtils";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String WRAP_KEY_ALIAS = "NNL_KS_WRAP_KEY";
    /**
     * This marker is the first byte of all wrapped data, and unwrapObject rejects input that does
     * not start with it.
     */
    private static final byte WRAP_TAG = (byte) 0x80;
    /**
     * This is the GCM IV length in bytes. unwrapObject reads the IV from bytes 1 to 12 of the
     * wrapped data.
     */
    private static final int IV_LENGTH = 12;

    /**
     * How the keys are bound to the user verification.
     */
    public enum AkMode {
        /** the key is usable without user authentication; the matcher runs before the kernel */
        GENERIC,
        /** the key needs a biometric authentication for each use */
        FP
    }

    private static KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android Keystore must be loaded before use, and it takes no stream, so the argument
        // is null.
        keyStore.load(null);
        return keyStore;
    }

    /** The key handle may end with the extended flags byte of the kernel's key pair format. */
    private static String alias(String handle) {
        int end = handle.length();
        // Trailing NUL characters are stripped, so "KEY\0\0" and "KEY" name the same alias.
        while (end > 0 && handle.charAt(end - 1) == '\0') {
            end--;
        }
        return handle.substring(0, end);
    }

    /**
     * Creates a key pair in the Android Keystore.
     *
     * @return the alias of the key pair
     */
    public static String generateKeyStoreKeyPair(Context context, KsLabel label, AkMode akMode, byte[] challenge, int validityDuration) {
        // The random UUID makes each alias unique, so a new key pair never replaces an earlier one
        // of the same label.
        String alias = label.name() + "_" + UUID.randomUUID();
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256);

        if (label.getAlg() == KsLabel.Alg.EC) {
            builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        } else {
            // RSA keys are 2048 bits with PKCS#1 v1.5 signatures. exportPublicKey relies on the
            // resulting 256-byte modulus.
            builder.setKeySize(2048).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
        }

        // The challenge goes into the key's attestation certificate. With null, no attestation
        // challenge is set.
        if (challenge != null) {
            builder.setAttestationChallenge(challenge);
        }

        // StrongBox is only requested from API 28 on; older devices get an ordinary Keystore key.
        if (label.isStrongBox() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true);
        }

        if (akMode == AkMode.FP) {
            builder.setUserAuthenticationRequired(true);
            // A duration of 0 or less keeps the Keystore default, where each use needs its own
            // authentication.
            if (validityDuration > 0) {
                builder.setUserAuthenticationValidityDurationSeconds(validityDuration);
            }
            // Enrolling a new biometric makes the key unusable for good.
            builder.setInvalidatedByBiometricEnrollment(true);
        }

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(label.getAlg().keyAlgorithm, ANDROID_KEYSTORE);
            generator.initialize(builder.build());
            generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Callers get an ASM FAILURE outcome instead of the checked exception.
            throw new AsmException(Outcome.FAILURE, "Key pair generation failed", e);
        }
        Logger.i(TAG, "Key pair generated: " + alias);
        return alias;
    }

    /**
     * @param keyHandle alias of the key pair (UTF-8)
     * @return the public key in UAF raw format (ECC X9.62 uncompressed point or RSA modulus and exponent), null on failure
     */
    public static byte[] exportPublicKey(byte[] keyHandle) {
        try {
            Certificate certificate = loadKeyStore().getCertificate(alias(new String(keyHandle, Charsets.utf8Charset)));
            if (certificate == null) {
                return null;
            }
            PublicKey publicKey = certificate.getPublicKey();
            if (publicKey instanceof ECPublicKey) {
                ECPublicKey ecKey = (ECPublicKey) publicKey;
                // The point takes 65 bytes: a 0x04 prefix for an uncompressed point, then X and Y
                // at 32 bytes each for P-256.
                ByteBuffer out = ByteBuffer.allocate(65);
                out.put((byte) 0x04);
                out.put(unsigned(ecKey.getW().getAffineX(), 32));
                out.put(unsigned(ecKey.getW().getAffineY(), 32));
                return out.array();
            } else if (publicKey instanceof RSAPublicKey) {
                RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
                // The key takes 260 bytes: the 256-byte (2048-bit) modulus, then the exponent in 4
                // bytes, e.g. 65537 as 00 01 00 01.
                ByteBuffer out = ByteBuffer.allocate(260);
                out.put(unsigned(rsaKey.getModulus(), 256));
                out.put(unsigned(rsaKey.getPublicExponent(), 4));
                return out.array();
            }
        } catch (GeneralSecurityException | IOException e) {
            Logger.e(TAG, "Public key export failed", e);
        }
        // This is also reached for public keys that are neither EC nor RSA.
        return null;
    }

    /**
     * Fits the two's-complement bytes to a fixed length. A leading 0x00 sign byte (e.g. 33 bytes
     * for a 32-byte value with the top bit set) is dropped, and a shorter value is zero-padded on
     * the left. Only the lowest length bytes are kept.
     */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    public static void removeKey(String handle) {
        try {
            loadKeyStore().deleteEntry(alias(handle));
        } catch (GeneralSecurityException | IOException e) {
            Logger.e(TAG, "Key removal failed", e);
        }
    }

    /**
     * @return a Signature initialised for signing with the key pair
     * @throws UnrecoverableEntryException if the key pair does not exist
     * @throws InvalidKeyException if the key cannot be used (e.g. it needs user authentication)
     */
    public static Signature initSignature(KsLabel label, String handle) throws InvalidKeyException, UnrecoverableEntryException {
        KeyStore.Entry entry;
        try {
            entry = loadKeyStore().getEntry(alias(handle), null);
        } catch (UnrecoverableEntryException e) {
            throw e;
        } catch (GeneralSecurityException | IOException e) {
            // A failed Keystore load becomes unchecked. Only a missing or unreadable entry is
            // reported as UnrecoverableEntryException.
            throw new IllegalArgumentException("Key store is not available", e);
        }
        // A null entry or a secret key entry also ends up here.
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new UnrecoverableEntryException("No key pair for " + handle);
        }
        try {
            Signature signature = Signature.getInstance(label.getAlg().signatureAlgorithm);
            signature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
            return signature;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Signature algorithm is not available", e);
        }
    }

    /**
     * Signs the data; ECDSA signatures are returned raw (r | s), as the UAF algorithms of the labels need.
     *
     * @return the signature, null on failure
     */
    public static byte[] signData(Signature signature, KsLabel label, byte[] data) {
        try {
            signature.update(data);
            byte[] signed = signature.sign();
            // The Keystore returns ECDSA signatures DER encoded, while RSA signatures are used as
            // returned.
            if (label.getAlg() == KsLabel.Alg.EC) {
                return derToRaw(signed);
            }
            return signed;
        } catch (java.security.SignatureException e) {
            Logger.e(TAG, "Signing failed", e);
            return null;
        }
    }

    /**
     * Takes r and s from a DER SEQUENCE of two INTEGERs and returns 32 + 32 bytes. A length byte
     * with the high bit set is long form, and its low 7 bits count the length bytes skipped. For
     * example, 30 44 02 20 <r> 02 20 <s> gives offset 2 and rLength 32.
     */
    private static byte[] derToRaw(byte[] der) {
        // SEQUENCE { INTEGER r, INTEGER s }
        int offset = 2;
        if ((der[1] & 0x80) != 0) {
            offset += der[1] & 0x7F;
        }
        int rLength = der[offset + 1];
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, offset + 2, offset + 2 + rLength));
        offset += 2 + rLength;
        int sLength = der[offset + 1];
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, offset + 2, offset + 2 + sLength));
        ByteBuffer raw = ByteBuffer.allocate(64);
        raw.put(unsigned(r, 32));
        raw.put(unsigned(s, 32));
        return raw.array();
    }

    /**
     * @return the attestation certificate chain of the key pair as JSON array of base64url DER certificates (UTF-8), or null
     */
    public static byte[] getAttestationChain(String handle) {
        try {
            Certificate[] chain = loadKeyStore().getCertificateChain(alias(handle));
            if (chain == null) {
                return null;
            }
            JsonArray array = new JsonArray();
            for (Certificate certificate : chain) {
                // Each certificate is DER, encoded as base64url without padding or line breaks.
                array.add(Base64.encodeToString(certificate.getEncoded(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            }
            return array.toString().getBytes(Charsets.utf8Charset);
        } catch (GeneralSecurityException | IOException e) {
            Logger.e(TAG, "Attestation chain is not available", e);
            return null;
        }
    }

    /**
     * Returns the AES-GCM key of the Android Keystore under {@code alias}, made on first use.
     */
    public static SecretKey getAesKey(String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore();
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        // An existing key is reused, so data wrapped earlier can still be unwrapped.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Encrypts data with the wrapping key: 0x80 | IV (12) | AES-GCM cipher text and tag.
     */
    public static synchronized byte[] wrapObject(byte[] object) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getAesKey(WRAP_KEY_ALIAS));
            // The cipher generates the IV at init. It must be IV_LENGTH (12) bytes long, because
            // unwrapObject reads exactly that many.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(object);
            // For example, 20 bytes of data give 1 + 12 + 20 + 16 (tag) = 49 bytes.
            ByteBuffer out = ByteBuffer.allocate(1 + iv.length + encrypted.length);
            out.put(WRAP_TAG).put(iv).put(encrypted);
            return out.array();
        } catch (GeneralSecurityException | IOException e) {
            throw new AsmException(Outcome.FAILURE, "Wrapping failed", e);
        }
    }

    /**
     * @return the data wrapped by {@link #wrapObject(byte[])}, null if it cannot be unwrapped
     */
    public static synchronized byte[] unwrapObject(byte[] wrapped) {
        // Null, too short or untagged input returns null rather than throwing.
        if (wrapped == null || wrapped.length < 1 + IV_LENGTH || wrapped[0] != WRAP_TAG) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits, and the IV is read in place from offset 1 of the wrapped array.
            cipher.init(Cipher.DECRYPT_MODE, getAesKey(WRAP_KEY_ALIAS), new GCMParameterSpec(128, wrapped, 1, IV_LENGTH));
            return cipher.doFinal(wrapped, 1 + IV_LENGTH, wrapped.length - 1 - IV_LENGTH);
        } catch (GeneralSecurityException | IOException e) {
            // A failed tag check, from changed data or a different key, also ends here and returns
            // null.
            Logger.e(TAG, "Unwrapping failed", e);
            return null;
        }
    }
}
