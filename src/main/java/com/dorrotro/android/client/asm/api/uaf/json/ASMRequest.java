/*
 * Gson model of one ASM request; args stays a raw JsonObject because its fields vary with
 * requestType.
 */
package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * ASM request (FIDO UAF ASM API, ASMRequest dictionary).
 */
public class ASMRequest {

    /**
     * Gson writes these constants by name, so they must keep the exact spelling of the request
     * types.
     */
    public enum RequestType {
        GetInfo,
        Register,
        Authenticate,
        Deregister,
        GetRegistrations,
        OpenSettings
    }

    @Expose
    public RequestType requestType;
    @Expose
    public Version asmVersion;
    @Expose
    public short authenticatorIndex;
    @Expose
    public JsonObject args;
    @Expose
    public List<Extension> exts;
}
