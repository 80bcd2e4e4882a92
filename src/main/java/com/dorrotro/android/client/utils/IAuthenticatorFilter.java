package com.dorrotro.android.client.utils;

/**
 * One step of the authenticator selection: narrows the authenticator choices of a UAF request.
 * The filters of a chain (see {@link AuthenticatorFilterChainFactory}) run one after the other.
 */
public interface IAuthenticatorFilter {

    enum OperationType {
        Reg,
        Auth
    }

    /**
     * @param params choices and the context of the request
     * @return remaining choices, or the reason to stop the operation
     */
    AuthenticatorFilterOutParams process(AuthenticatorFilterInParams params);
}
