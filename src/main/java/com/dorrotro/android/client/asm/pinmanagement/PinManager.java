/*
 * Stores and checks the PIN of a PIN authenticator. enroll salts and hashes the PIN with PBKDF2
 * and writes the salt followed by the hash to a PinDatabase built for the AAID; the chaining
 * setters scope that database before use. verify asks the anti-hammering callback for a lockout
 * before comparing and updates its failure count after, and changePin verifies, pushes the current
 * entry onto the list of non reusable PINs, then enrolls the new one.
 */
package com.dorrotro.android.client.asm.pinmanagement;

import android.content.Context;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Enrolls, verifies and changes the PIN of a PIN authenticator. The PIN is kept as salt and hash in the
 * PinDatabase; failed verifications go through the anti-hammering callback.
 */
public class PinManager {
    private static final String TAG = "PinManager";
    /**
     * Stored data is SALT_LENGTH salt bytes followed by HASH_LENGTH hash bytes, 48 bytes in all.
     */
    private static final int SALT_LENGTH = 16;
    private static final int HASH_LENGTH = 32;
    /**
     * PBKDF2 iterations for new enrollments; the count is stored with each entry, so older entries
     * keep theirs.
     */
    private static final int ITERATION_COUNT = 10000;

    /**
     * Hash algorithm of the stored PIN.
     */
    public enum Algorithm {
        SHA256,
        PBKDF2
    }

    /**
     * Result of a PIN verification.
     */
    public enum VerifyStatus {
        SUCCESS,
        FAILED,
        PIN_LOCKOUT,
        PIN_ERASED
    }

    private final PinDatabase database;
    private final IMatcher.IAntiHammeringCallback antiHammeringCallback;

    public PinManager(String aaid, Context context, IMatcher.IAntiHammeringCallback antiHammeringCallback) {
        this.database = new PinDatabase(context, aaid);
        this.antiHammeringCallback = antiHammeringCallback;
    }

    public PinManager setGlobalEnrollment(boolean enabled) {
        database.setGlobalEnrollment(enabled);
        return this;
    }

    public PinManager setCallerId(String callerId) {
        database.setCallerId(callerId);
        return this;
    }

    public PinManager setAppId(String appId) {
        database.setAppId(appId);
        return this;
    }

    public PinManager setKeyId(String keyId) {
        database.setKeyId(keyId);
        return this;
    }

    /**
     * @return the PIN rules: 4 to 8 digits, at most 3 repeated or sequential digits, 5 attempts, then locked for 60 s
     */
    public PinDatabase.PinConfig getPinConfig() {
        PinDatabase.PinConfig config = new PinDatabase.PinConfig();
        config.confirmationButton = true;
        config.nonReusableOldPINs = 3;
        config.lockoutPeriod = 60;
        config.probationPeriod = 0;
        config.minLength = 4;
        config.maxLength = 8;
        config.maxSequentialDigits = 3;
        config.maxRepeatDigits = 3;
        config.maxFalseAttempts = 5;
        return config;
    }

    /**
     * @return length of the enrolled PIN, or the minimum length when none is enrolled
     */
    public int getPinLength() {
        PinDatabase.PinData data = database.read();
        // Example: with nothing enrolled this returns 4 from getPinConfig.
        return data != null ? data.getPinLength() : getPinConfig().minLength;
    }

    public boolean isEnrolled() {
        return database.read() != null;
    }

    /**
     * Removes the PIN data together with the data of the authenticator.
     */
    public void remove() {
        database.eraseDatabase();
    }

    public void enroll(String pin) {
        try {
            byte[] salt = new byte[SALT_LENGTH];
            // A fresh random salt per enrollment gives equal PINs different hashes.
            new SecureRandom().nextBytes(salt);
            byte[] hash = hash(Algorithm.PBKDF2, pin, salt, ITERATION_COUNT);
            // copyOf pads the salt to 48 bytes with zeros, then the 32 byte PBKDF2 output fills
            // bytes 16 to 47.
            byte[] data = Arrays.copyOf(salt, SALT_LENGTH + HASH_LENGTH);
            System.arraycopy(hash, 0, data, SALT_LENGTH, HASH_LENGTH);

            PinDatabase.PinData pinData = new PinDatabase.PinData()
                    .setData(data)
                    .setPinLength(pin.length())
                    .setAlgorithm(Algorithm.PBKDF2);
            pinData.setIterationCount(ITERATION_COUNT);
            database.write(pinData);
        } catch (GeneralSecurityException | RuntimeException e) {
            // Crypto and runtime failures both surface as an AsmException with outcome FAILURE.
            throw new AsmException(Outcome.FAILURE, "PIN enrollment failed", e);
        }
    }

    /**
     * Verifies the PIN; a wrong PIN counts as a failed attempt.
     */
    public VerifyStatus verify(String pin) {
        if (antiHammeringCallback != null) {
            PinDatabase.PinConfig config = getPinConfig();
            // The callback is configured on every call before asking for the lockout; while locked
            // the PIN is not checked and no attempt is counted.
            if (antiHammeringCallback.setMaxFalseAttempts(config.maxFalseAttempts)
                    .setLockoutPeriod(config.lockoutPeriod)
                    .setProbationPeriod(config.probationPeriod)
                    .getLockedState() > 0) {
                return VerifyStatus.PIN_LOCKOUT;
            }
        }

        if (matches(database.read(), pin)) {
            if (antiHammeringCallback != null) {
                // A correct PIN clears the failure count.
                antiHammeringCallback.resetFailedCount();
            }
            return VerifyStatus.SUCCESS;
        }

        Logger.i(TAG, "Wrong PIN");
        if (antiHammeringCallback != null && antiHammeringCallback.incrementFailedCount()) {
            // incrementFailedCount returning true means this failure reached the limit; a zero
            // lockout period maps to PIN_ERASED, otherwise PIN_LOCKOUT, so with the 60 s from
            // getPinConfig the result is PIN_LOCKOUT.
            return getPinConfig().lockoutPeriod == 0 ? VerifyStatus.PIN_ERASED : VerifyStatus.PIN_LOCKOUT;
        }
        return VerifyStatus.FAILED;
    }

    /**
     * @return true if the PIN is the current one or one of the last non reusable PINs
     */
    public boolean hasPinBeenUsed(String pin) {
        if (matches(database.read(), pin)) {
            return true;
        }
        for (PinDatabase.PinData used : database.readUsedPinsList()) {
            if (matches(used, pin)) {
                return true;
            }
        }
        return false;
    }

    public VerifyStatus changePin(String currentPin, String newPin) {
        VerifyStatus status = verify(currentPin);
        if (status != VerifyStatus.SUCCESS) {
            return status;
        }
        List<PinDatabase.PinData> used = database.readUsedPinsList();
        // The current entry goes first and the oldest fall off the end: with used [A, B, C],
        // current D and a limit of 3 the list becomes [D, A, B].
        used.add(0, database.read());
        long keep = getPinConfig().nonReusableOldPINs;
        while (used.size() > keep) {
            used.remove(used.size() - 1);
        }
        // The history is written before enroll replaces the current entry.
        database.writeUsedPinsList(used);
        enroll(newPin);
        return VerifyStatus.SUCCESS;
    }

    private static boolean matches(PinDatabase.PinData data, String pin) {
        // Missing or short data never matches, so an unenrolled authenticator fails verification
        // instead of throwing.
        if (data == null || data.getData() == null || data.getData().length < SALT_LENGTH + HASH_LENGTH) {
            return false;
        }
        byte[] stored = data.getData();
        byte[] salt = Arrays.copyOf(stored, SALT_LENGTH);
        try {
            byte[] hash = hash(data.getAlgorithm(), pin, salt, data.getIterationCount());
            // The PIN is rehashed with the stored salt, algorithm and iteration count and compared
            // in constant time against bytes 16 to 47.
            return MessageDigest.isEqual(hash, Arrays.copyOfRange(stored, SALT_LENGTH, SALT_LENGTH + HASH_LENGTH));
        } catch (GeneralSecurityException e) {
            Logger.e(TAG, "PIN hash failed", e);
            return false;
        }
    }

    private static byte[] hash(Algorithm algorithm, String pin, byte[] salt, int iterationCount) throws GeneralSecurityException {
        if (algorithm == Algorithm.PBKDF2) {
            // A key length of HASH_LENGTH * 8 = 256 bits yields the 32 byte hash the layout
            // expects.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, iterationCount, HASH_LENGTH * 8);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        }
        // Any algorithm other than PBKDF2, that is SHA256, hashes the salt followed by the UTF-8
        // bytes of the PIN; the output is also 32 bytes.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        return digest.digest(pin.getBytes(Charsets.utf8Charset));
    }
}
