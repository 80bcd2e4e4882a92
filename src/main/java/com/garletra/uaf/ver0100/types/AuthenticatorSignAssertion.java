/*
 * Holds one authenticator's signed result in the form an authentication response serializes; the
 * constructor fixes the scheme name, assertion string and extensions, keeping the caller's
 * extension list itself rather than a copy.
 */
package com.garletra.uaf.ver0100.types;

import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * <b>AuthenticatorSignAssertion</b>
 * <p>The signed assertion of one authenticator in an authentication response.</p>
 */
public class AuthenticatorSignAssertion {

    @Expose
    public final String assertionScheme;

    @Expose
    public final String assertion;

    @Expose
    public final List<Extension> exts;

    public AuthenticatorSignAssertion(String assertionScheme, String assertion, List<Extension> exts) {
        this.assertionScheme = assertionScheme;
        this.assertion = assertion;
        this.exts = exts;
    }
}
