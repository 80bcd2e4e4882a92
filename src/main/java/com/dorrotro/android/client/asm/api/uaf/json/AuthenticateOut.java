package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

/**
 * Response data of Authenticate (FIDO UAF ASM API, AuthenticateOut dictionary).
 */
public class AuthenticateOut {
    @Expose
    public String assertion;
    @Expose
    public String assertionScheme;
}
