package com.dorrotro.android.client.utils;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;

import java.util.List;

/**
 * Output of an {@link IAuthenticatorFilter}.
 */
public class AuthenticatorFilterOutParams {
    /** Remaining authenticator choices */
    public List<List<AuthenticatorInfo>> mAuthenticators;
    public boolean mOperationCanceled;
    public boolean mOperationSystemCanceled;
    public boolean mOperationTimeout;
    /** A cancel at the authenticator returns to the selection */
    public boolean mRetryOnCancel;

    public AuthenticatorFilterOutParams setAuthenticators(List<List<AuthenticatorInfo>> authenticators) {
        mAuthenticators = authenticators;
        return this;
    }
}
