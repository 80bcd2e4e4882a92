package com.dorrotro.android.client.utils;

import android.content.Context;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;

import java.util.List;

/**
 * Input of an {@link IAuthenticatorFilter}.
 */
public class AuthenticatorFilterInParams {
    /** Authenticator choices; each choice is a combination of authenticators */
    public List<List<AuthenticatorInfo>> authenticators;
    /** AAIDs that the policy disallows */
    public List<String> disallowedAAIDs;
    public Context context;
    public ActivityProxy activityProxy;
    public IAuthenticatorFilter.OperationType operationType;
    public boolean showWhenLocked;
    /** Only the policy is checked; nothing is shown to the user */
    public boolean checkPolicy;
}
