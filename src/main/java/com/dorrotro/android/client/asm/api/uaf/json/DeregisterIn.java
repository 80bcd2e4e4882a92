package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

/**
 * Arguments of Deregister (FIDO UAF ASM API, DeregisterIn dictionary).
 */
public class DeregisterIn {
    @Expose
    public String appID;
    @Expose
    public String keyID;
}
