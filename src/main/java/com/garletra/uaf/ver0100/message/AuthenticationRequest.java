/*
 * Holds the fields of a UAF authentication request. After the base request's checks, it checks
 * that the challenge and policy are present.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.Policy;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Transaction;
import com.dorrotro.android.client.utils.Logger;

import java.util.List;

/**
 * <b>AuthenticationRequest</b>
 * <p>UAF authentication request: server challenge, optional transactions and the policy.</p>
 */
public class AuthenticationRequest extends UafRequest {

    private static final String TAG_MODULE_TYPE = "AuthenticationRequest";

    @Expose
    public String challenge;

    @Expose
    public List<Transaction> transaction;

    @Expose
    public Policy policy;

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        // The length is counted in chars, 8 to 64 inclusive: 7 is rejected and 64 accepted.
        if (challenge == null || challenge.length() < 8 || challenge.length() > 64) {
            Logger.e(TAG_MODULE_TYPE, "Challenge is missing or of invalid length");
            return false;
        }
        // A policy needs an accepted list, while transaction may be absent.
        if (policy == null || policy.accepted == null) {
            Logger.e(TAG_MODULE_TYPE, "Policy is missing");
            return false;
        }
        return true;
    }
}
