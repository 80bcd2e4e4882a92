/*
 * Wraps a Mac and raw password bytes as a SecretKey so the Mac can be initialized directly with
 * the password. The algorithm name is taken from the Mac and the format is always RAW. getEncoded
 * returns the stored array itself. Equality compares the algorithm case-insensitively and the
 * bytes exactly, and hashCode lowercases the algorithm to stay consistent with that.
 */
package com.dorrotro.android.client.utils;

import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Raw secret key holding the UTF-8 encoded password bytes for the MAC's algorithm.
 */
class PasswordSecretKey implements SecretKey {

    final Mac mac;
    final byte[] password;

    PasswordSecretKey(final Mac mac, final byte[] password) {
        this.mac = mac;
        this.password = password;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        // The getClass check means only another PasswordSecretKey can compare equal.
        if (other == null || getClass() != other.getClass()) return false;

        final SecretKey that = (SecretKey) other;

        if (!mac.getAlgorithm().equalsIgnoreCase(that.getAlgorithm())) {
            return false;
        }

        return Arrays.equals(password, that.getEncoded());
    }

    @Override
    public String getAlgorithm() {
        return mac.getAlgorithm();
    }

    @SuppressWarnings("MagicNumber")
    @Override
    public int hashCode() {
        int result = Arrays.hashCode(password);
        // Lowercasing keeps the hashes equal for algorithm names that differ only in case,
        // matching equalsIgnoreCase.
        result = 41 * result + mac.getAlgorithm().toLowerCase(Locale.ENGLISH).hashCode();
        return result;
    }

    @Override
    public byte[] getEncoded() {
        return password;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }
}
