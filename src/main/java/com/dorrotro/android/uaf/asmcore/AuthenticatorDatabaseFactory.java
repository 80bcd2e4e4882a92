package com.dorrotro.android.uaf.asmcore;

import android.content.Context;
import android.content.SharedPreferences;

import com.garletra.android.framework.tm.core.prov.CryptoModule;

/**
 * Creates the database of an authenticator.
 */
public class AuthenticatorDatabaseFactory {

    /**
     * @param unbound      true for a plain database, false for one bound to the device key store (encrypted)
     * @param instanceId   the authenticator (AAID) the database belongs to
     * @param cryptoModule encryption of the bound database
     * @param context      application context
     * @param preferences  storage to use, null for the default one of the instance
     * @return the database
     */
    public static AuthenticatorDatabase createAuthenticatorStore(final boolean unbound, final String instanceId,
                                                                 final CryptoModule cryptoModule, final Context context,
                                                                 final SharedPreferences preferences) {
        if (unbound) {
            return new AuthenticatorDatabase(context, instanceId, preferences);
        }
        return new BoundAuthenticatorDatabase(context, instanceId, cryptoModule, preferences);
    }
}
