/*
 * Reports a failed UAF operation as an unchecked exception carrying an Outcome, with optional
 * extensions and a JSON array of accepted authenticators that a catcher can read back; the array
 * can only be attached after construction, through its setter.
 */
package com.garletra.uaf.ver0100.types;

import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.utils.Outcome;
import com.google.gson.JsonArray;

import java.util.List;

/**
 * <b>UafException</b>
 * <p>A UAF operation failed with the given outcome.</p>
 */
public class UafException extends RuntimeException {

    private final Outcome error;
    private List<Extension> extensions;
    private JsonArray acceptedAuthenticators;

    /**
     * The message is the outcome's name(), so a null outcome throws NullPointerException here.
     */
    public UafException(Outcome error) {
        this(error, error.name());
    }

    public UafException(Outcome error, String message) {
        super(message);
        this.error = error;
    }

    public UafException(Outcome error, List<Extension> extensions) {
        this(error);
        this.extensions = extensions;
    }

    public Outcome error() {
        return error;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    public JsonArray getAcceptedAuthenticators() {
        return acceptedAuthenticators;
    }

    public void setAcceptedAuthenticators(JsonArray acceptedAuthenticators) {
        this.acceptedAuthenticators = acceptedAuthenticators;
    }
}
