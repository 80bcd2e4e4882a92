/*
 * Holds the header fields that UafMessage carries and validates; Gson writes the operation as its
 * enum constant name, such as Reg.
 */
package com.garletra.uaf.ver0100.types;

import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * <b>OperationHeader</b>
 * <p>UAF message header: protocol version, operation, AppID, server data and extensions.</p>
 */
public class OperationHeader {

    public enum OperationType {
        Reg,
        Auth,
        Dereg
    }

    /**
     * Defaults to 1.0, one of the two versions UafMessage.isValid accepts.
     */
    @Expose
    public Version upv = new Version((short) 1, (short) 0);

    @Expose
    public OperationType op;

    @Expose
    public String appID;

    @Expose
    public String serverData;

    @Expose
    public List<Extension> exts;
}
