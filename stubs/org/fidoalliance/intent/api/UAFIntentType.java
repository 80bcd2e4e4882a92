// Stand-in for the FIDO Alliance UAF client API type org.fidoalliance.intent.api.UAFIntentType (not served): the values of the "UAFIntentType" intent extra.
package org.fidoalliance.intent.api;

/**
 * The kinds of UAF intents exchanged between an application and a FIDO UAF client.
 */
public enum UAFIntentType {
    /**
     * Unlike the FIDO UAF client API, this enum has no UAF_OPERATION_COMPLETION_STATUS.
     */
    DISCOVER,
    DISCOVER_RESULT,
    CHECK_POLICY,
    CHECK_POLICY_RESULT,
    UAF_OPERATION,
    UAF_OPERATION_RESULT
}
