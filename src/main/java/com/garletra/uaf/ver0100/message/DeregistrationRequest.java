/*
 * Builds a UAF deregistration message and checks it before it is used. The constructor marks the
 * inherited header as a Dereg operation for the given app ID and starts an empty authenticator
 * list, which callers fill before calling isValid. isValid checks every entry and returns false at
 * the first rule broken, logging the reason.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.types.DeregisterAuthenticator;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Validator;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>DeregistrationRequest</b>
 * <p>UAF deregistration request carrying the list of authenticators to deregister.</p>
 */
public class DeregistrationRequest extends UafRequest {

    private static final String TAG_MODULE_TYPE = "DeregistrationRequest";

    @Expose
    public final List<DeregisterAuthenticator> authenticators;

    public DeregistrationRequest(String appID) {
        header.op = OperationHeader.OperationType.Dereg;
        header.appID = appID;
        authenticators = new ArrayList<>();
    }

    @Override
    public boolean isValid() {
        // A freshly built request fails this check, so callers must add at least one entry after
        // construction.
        if (authenticators == null || authenticators.size() == 0) {
            Logger.e(TAG_MODULE_TYPE, "No authenticators list provided");
            return false;
        }
        for (DeregisterAuthenticator deregisterAuthenticator : authenticators){
            // Checks run in order: null fields, then the strict 1.0 rule, then format. An empty
            // AAID or key ID is rejected here only when the header version equals 1.0 and the
            // strictUpv10 config flag is true.
            if (deregisterAuthenticator.aaid == null || deregisterAuthenticator.keyID == null) {
                Logger.e(TAG_MODULE_TYPE, "Either AAID or KeyID is null");
                return false;
            } else if ((deregisterAuthenticator.aaid.isEmpty() || deregisterAuthenticator.keyID.isEmpty()) &&
                    this.header.upv.equals(new Version((short)1, (short)0)) &&
                    Mfac.Instance().getConfig().get(AppSDKConfig.Key.strictUpv10).getAsBoolean()) {
                Logger.e(TAG_MODULE_TYPE, "Deregister All operation is not allowed");
                return false;
            } else {
                // Example: aaid "" with keyID "" passes when strict mode is off, while aaid ""
                // with a non-empty keyID fails.
                if (deregisterAuthenticator.aaid.isEmpty()) {
                    if (!deregisterAuthenticator.keyID.isEmpty()) {
                        Logger.e(TAG_MODULE_TYPE, "AAID is empty but KeyID is not");
                        return false;
                    }
                } else {
                    if (!Validator.isValidAAID(deregisterAuthenticator.aaid)) {
                        Logger.e(TAG_MODULE_TYPE, "AAID format is invalid");
                        return false;
                    }

                    // An empty key ID skips the Base64 check, so a valid AAID with no key ID
                    // passes.
                    if (!deregisterAuthenticator.keyID.isEmpty() && !Validator.isValidBase64Format(deregisterAuthenticator.keyID, 32, 2048)) {
                        Logger.e(TAG_MODULE_TYPE, "KeyID format is invalid");
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
