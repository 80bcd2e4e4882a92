/*
 * Holds a parsed registration request and checks it before use: isValid first runs the inherited
 * header checks, then requires a challenge, a user name and a policy with an accepted list,
 * logging the first problem it finds and returning false. An empty accepted list passes, and
 * disallowed may be null.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.Policy;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.Logger;

/**
 * <b>RegistrationRequest</b>
 * <p>UAF registration request: server challenge, user name and the policy.</p>
 */
public class RegistrationRequest extends UafRequest {

    private static final String TAG_MODULE_TYPE = "RegistrationRequest";

    @Expose
    public String challenge;

    @Expose
    public String username;

    @Expose
    public Policy policy;

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        // Both bounds are inclusive: a 7-character challenge fails, 8 through 64 characters pass,
        // and 65 fails.
        if (challenge == null || challenge.length() < 8 || challenge.length() > 64) {
            Logger.e(TAG_MODULE_TYPE, "Challenge is missing or of invalid length");
            return false;
        }
        if (username == null || username.isEmpty() || username.length() > 128) {
            Logger.e(TAG_MODULE_TYPE, "Username is missing or too long");
            return false;
        }
        if (policy == null || policy.accepted == null) {
            Logger.e(TAG_MODULE_TYPE, "Policy is missing");
            return false;
        }
        return true;
    }
}
