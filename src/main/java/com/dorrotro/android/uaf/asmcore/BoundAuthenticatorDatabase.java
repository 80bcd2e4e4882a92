/*
 * Keeps authenticator database values encrypted through the given CryptoModule. write encrypts a
 * value before passing it to the parent storage, and read decrypts what the parent returns, so
 * callers of read and write deal in plain text. Keys pass through unchanged, and a null value
 * skips the CryptoModule both ways.
 */
package com.dorrotro.android.uaf.asmcore;

import android.content.Context;
import android.content.SharedPreferences;

import com.garletra.android.framework.tm.core.prov.CryptoModule;

/**
 * Authenticator database whose values are encrypted with a key of the device key store.
 */
public class BoundAuthenticatorDatabase extends AuthenticatorDatabase {
    private final CryptoModule cryptoModule;

    protected BoundAuthenticatorDatabase(final Context context, final String instanceId, final CryptoModule cryptoModule,
                                         final SharedPreferences preferences) {
        super(context, instanceId, preferences);
        this.cryptoModule = cryptoModule;
    }

    @Override
    protected String read(final String key) {
        String value = super.read(key);
        return value == null ? null : cryptoModule.decrypt(value);
    }

    @Override
    protected void write(final String key, final String value) {
        super.write(key, value == null ? null : cryptoModule.encrypt(value));
    }
}
