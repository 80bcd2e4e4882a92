package com.dorrotro.android.client.appsdk_plus.registration;

/**
 * A FIDO modality offered by the server's checkRegPossible answer: a UAF authenticator
 * (aaid, icon) or a FIDO2 authenticator (authenticatorAttachment).
 */
public class FidoMethod {
    public String mTitle;
    public String mAaid;
    public String mIcon;
    public boolean mIsRegPossible;
    public String mAuthenticatorAttachment;
    public String mFido2CredentialId;

    /**
     * @return true for a FIDO2 (webauthn) authenticator, false for a UAF one
     */
    public boolean isFido2() {
        return mAuthenticatorAttachment != null;
    }
}
