/*
 * Holds the header shared by UAF messages and the basic checks on it, which RegistrationRequest
 * reuses through super.isValid before checking its own body. Both getOperationType and isValid
 * tolerate a null header instead of throwing, and isValid logs the first problem it finds and
 * returns false.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.OperationHeader;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.Logger;

/**
 * <b>UafMessage</b>
 * <p>A UAF protocol message: the header common to every request and response.</p>
 */
public class UafMessage extends UafJson {

    private static final String TAG_MODULE_TYPE = "UafMessage";

    @Expose
    public OperationHeader header = new OperationHeader();

    public OperationHeader.OperationType getOperationType() {
        return header == null ? null : header.op;
    }

    public boolean isValid() {
        if (header == null || header.op == null || header.upv == null) {
            Logger.e(TAG_MODULE_TYPE, "Header, operation or version is missing");
            return false;
        }
        // Only versions 1.0 and 1.1 pass, matched through Version.equals against freshly built
        // values; any other major or minor version is rejected.
        if (!header.upv.equals(new Version((short) 1, (short) 0)) && !header.upv.equals(new Version((short) 1, (short) 1))) {
            Logger.e(TAG_MODULE_TYPE, "Unsupported protocol version");
            return false;
        }
        if (header.appID != null && header.appID.length() > 512) {
            Logger.e(TAG_MODULE_TYPE, "AppID is too long");
            return false;
        }
        // serverData is optional, but once present it must hold 1 to 1536 characters, so null
        // passes while an empty string fails.
        if (header.serverData != null && (header.serverData.isEmpty() || header.serverData.length() > 1536)) {
            Logger.e(TAG_MODULE_TYPE, "serverData is invalid");
            return false;
        }
        return true;
    }
}
