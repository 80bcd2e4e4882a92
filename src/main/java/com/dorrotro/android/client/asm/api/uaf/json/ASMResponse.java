package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import com.google.gson.JsonObject;
import com.dorrotro.android.client.utils.Outcome;

import java.util.List;

/**
 * ASM response (FIDO UAF ASM API, ASMResponse dictionary).
 */
public class ASMResponse {
    @Expose
    public short statusCode;
    @Expose
    public JsonObject responseData;
    @Expose
    public List<Extension> exts;

    /**
     * Sets the status code from the outcome.
     *
     * @param outcome result of the request
     */
    public void setOutcome(final Outcome outcome) {
        statusCode = outcome.getUafAsmStatusCode();
    }
}
