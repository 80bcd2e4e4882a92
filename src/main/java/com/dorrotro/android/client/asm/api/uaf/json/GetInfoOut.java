package com.dorrotro.android.client.asm.api.uaf.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Response data of GetInfo (FIDO UAF ASM API, GetInfoOut dictionary).
 */
public class GetInfoOut {
    public List<AuthenticatorInfo> Authenticators = new ArrayList<>();
}
