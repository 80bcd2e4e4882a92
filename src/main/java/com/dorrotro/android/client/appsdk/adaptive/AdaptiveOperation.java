/*
 * Enumerates adaptive operations, each tagged with whether an id is required, whether it is a
 * registration operation, and an optional pair of message keys.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.util.Pair;

/*
   require id, isReg
 */

enum AdaptiveOperation {
    INIT_ADAPTIVE(true, false, new Pair<>("initAdaptiveTime", "invalidInitAdaptive")),
    /**
     * INIT_VERIFY leaves idRequirement null rather than true or false, so callers must null-check
     * it before unboxing.
     */
    INIT_VERIFY(null, false, null),
    VERIFY(false, false, new Pair<>("verifyTime", "invalidVerify")),
    CANCEL_VERIFY(false, false, null),

    INIT_ADAPTIVE_REG(true, true, null),
    INIT_SETUP(true, true, null),
    SETUP(false, true, null),
    CANCEL_SETUP(false, true, null),

    LIST_METHODS(true, true, null),
    DELETE_METHODS(true, true, null);

    /**
     * Only INIT_ADAPTIVE and VERIFY supply a pair; every other constant leaves this null.
     */
    final Pair<String, String> messageKeys;
    final Boolean idRequirement;
    final Boolean registrationFlag;

    /**
     * Arguments come in id, registration, message-key order, which differs from the field
     * declaration order.
     */
    AdaptiveOperation(Boolean idRequirement, Boolean registrationFlag, Pair<String, String> messageKeys) {
        this.idRequirement = idRequirement;
        this.registrationFlag = registrationFlag;
        this.messageKeys = messageKeys;
    }
}
