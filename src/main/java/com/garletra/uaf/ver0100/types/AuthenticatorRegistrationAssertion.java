/*
 * Holds one authenticator's registration result in the form a registration response serializes:
 * the assertion scheme name, the assertion string and optional extensions, all final and set once
 * by the constructor, which stores the extension list as passed rather than copying it.
 */
package com.garletra.uaf.ver0100.types;

import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * <b>AuthenticatorRegistrationAssertion</b>
 * <p>The registration assertion of one authenticator in a registration response.</p>
 */
public class AuthenticatorRegistrationAssertion {

    @Expose
    public final String assertionScheme;

    @Expose
    public final String assertion;

    @Expose
    public final List<Extension> exts;

    public AuthenticatorRegistrationAssertion(String assertionScheme, String assertion, List<Extension> exts) {
        this.assertionScheme = assertionScheme;
        this.assertion = assertion;
        this.exts = exts;
    }
}
