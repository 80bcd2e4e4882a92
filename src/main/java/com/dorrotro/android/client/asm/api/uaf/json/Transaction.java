package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

/**
 * Transaction content (FIDO UAF, Transaction dictionary): contentType, base64url content and
 * the PNG characteristics for image content.
 */
public class Transaction {
    @Expose
    public String contentType;
    @Expose
    public String content;
    @Expose
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
}
