/*
 * Lists the outcomes of an adaptive operation, each with a numeric code and a string resource for
 * its user-facing message. fromErrorCode(int) looks up a server status code, and
 * fromErrorCode(String) maps a symbolic error name. Both fall back to UNEXPECTED_STATUS when
 * nothing matches, so callers always get a constant and never null. getMessage needs a Context to
 * resolve the resource id into text.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.content.Context;

public enum AdaptiveStatus {

    /**
     * SUCCESS and PARTIAL_SUCCESS share one message resource, so users see the same text for both
     * even though their codes differ.
     */
    SUCCESS(4000, R.string.nnl_appsdk_adaptive_operation_succeeded),
    INCOMPLETE(4005, R.string.nnl_appsdk_adaptive_operation_incomplete),
    PARTIAL_SUCCESS(4006, R.string.nnl_appsdk_adaptive_operation_succeeded),
    OPERATION_EXPIRED(4401, R.string.nnl_appsdk_adaptive_operation_expired),
    SECURITY_EXCEPTION(4402,R.string.nnl_appsdk_adaptive_security_exception),
    RULESET_VERIFICATION_EXCEPTION(4403, R.string.nnl_appsdk_adaptive_policy_verification_failed),
    INTERNAL_SERVER_ERROR(4404,R.string.nnl_appsdk_adaptive_internal_server_error),

    UNACCEPTABLE_CONTENT(4406, R.string.nnl_appsdk_adaptive_unacceptable_content),
    BAD_REQUEST(4407, R.string.nnl_appsdk_adaptive_bad_request),
    UNSUPPORTED_CLIENT_MESSAGE(4408, R.string.nnl_appsdk_adaptive_unsupported_client_message),
    CLIENT_MESSAGE_IS_INCORRECT(4409, R.string.nnl_appsdk_adaptive_client_message_is_incorrect),

    REGISTRATION_NOT_FOUND(4430, R.string.nnl_appsdk_adaptive_registration_not_found),
    USER_CANCELED(4450, R.string.nnl_appsdk_adaptive_user_canceled),
    MAX_ATTEMPTS_REACHED(4452, R.string.nnl_appsdk_adaptive_max_attempts_reached),
    METHOD_FAILED(4454, R.string.nnl_appsdk_adaptive_method_failed),

    /**
     * This is the fallback for unknown codes. Its code of 0 means fromErrorCode(0) also returns
     * it.
     */
    UNEXPECTED_STATUS(0, R.string.nnl_appsdk_adaptive_unexpected_status);

    private final int code;
    private final int messageResId;


    AdaptiveStatus(int code, int id) {
        this.code = code;

        messageResId = id;

    }

    /**
     * This is a linear scan over values(). The codes are all different, so the first match is the
     * only one: 4452 gives MAX_ATTEMPTS_REACHED, and 4405, which is not listed, gives
     * UNEXPECTED_STATUS.
     */
    public static AdaptiveStatus fromErrorCode(int code) {
        for(AdaptiveStatus adp: AdaptiveStatus.values()) {
            if (adp.getCode() == code) {
                return adp;
            }
        }

        return UNEXPECTED_STATUS;
    }

    public String getMessage(Context context) {
        return context.getResources().getString(messageResId);
    }

    /**
     * Only the exact, case-sensitive text "METHOD_NOT_REGISTERED" is recognised and maps to
     * REGISTRATION_NOT_FOUND. Any other text gives UNEXPECTED_STATUS, and a null argument throws
     * NullPointerException from equals.
     */
    public static AdaptiveStatus fromErrorCode(String errorCode) {
        AdaptiveStatus adaptiveStatus = UNEXPECTED_STATUS;

        if (errorCode.equals("METHOD_NOT_REGISTERED")) {
            adaptiveStatus = REGISTRATION_NOT_FOUND;
        }

        return adaptiveStatus;
    }

    public int getCode() {
        return code;
    }
}
