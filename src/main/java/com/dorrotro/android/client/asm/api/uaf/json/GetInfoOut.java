package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Response data of GetInfo (FIDO UAF ASM API, GetInfoOut dictionary).
 */
public class GetInfoOut {
    @Expose
    public List<AuthenticatorInfo> Authenticators = new ArrayList<>();
}
