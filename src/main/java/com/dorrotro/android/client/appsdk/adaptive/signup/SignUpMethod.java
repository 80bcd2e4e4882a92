package com.dorrotro.android.client.appsdk.adaptive.signup;

/**
 * The methods a new user is offered to set up during sign-up.
 */
public enum SignUpMethod {
    /**
     * The declaration order fixes each constant's ordinal, so reordering changes the ordinals.
     */
    PASSKEY,
    SECURITY_KEY,
    E_MAIL,
    SMS,
    PHOTO_ID
}
