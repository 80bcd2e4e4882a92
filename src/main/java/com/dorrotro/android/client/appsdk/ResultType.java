package com.dorrotro.android.client.appsdk;

import android.content.Context;

import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

/**
 * Result of an AppSDK operation, as reported to the application.
 * The ordinal is the result code handed to web pages (see {@link WebAppSDK}).
 */
public enum ResultType {
    SUCCESS(R.string.nnl_result_success),
    FAILURE(R.string.nnl_result_default),
    CANCELED(R.string.nnl_result_canceled),
    SYSTEM_CANCELED(R.string.nnl_result_canceled),
    ALREADY_INITIALIZED(R.string.nnl_result_already_initialized),
    NOT_INSTALLED(R.string.nnl_result_not_installed),
    NOT_COMPATIBLE(R.string.nnl_result_not_compatible),
    NO_MATCH(R.string.nnl_result_no_match, R.string.nnl_result_no_match_reg),
    PROTOCOL_ERROR(R.string.nnl_result_protocol_error),
    KEY_DISAPPEARED_PERMANENTLY(R.string.nnl_result_key_disappeared_permanently),
    USER_NOT_RESPONSIVE(R.string.nnl_result_user_not_responsive),
    USER_LOCKOUT(R.string.nnl_result_user_lockout),
    USER_NOT_ENROLLED(R.string.nnl_result_user_not_enrolled),
    AUTHENTICATOR_UNAVAILABLE(R.string.nnl_result_authenticator_unavailable),
    CONNECTION_ERROR(R.string.nnl_result_connection_error),
    SERVER_ERROR(R.string.nnl_result_server_error),
    INVALID_SERVER_RESPONSE(R.string.nnl_result_server_error),
    SERVER_VERIFICATION_ERROR(R.string.nnl_result_server_verification_error),
    SERVER_REG_NOT_FOUND(R.string.nnl_result_server_reg_not_found),
    SERVER_USER_NOT_FOUND(R.string.nnl_result_server_user_not_found),
    SERVER_UVI_NOT_MATCH(R.string.nnl_result_server_uvi_not_match),
    BAD_SESSION(R.string.nnl_result_bad_session),
    INVALID_QR(R.string.nnl_result_invalid_qr);

    private final int messageId;
    private final int regMessageId;

    ResultType(int messageId) {
        this(messageId, messageId);
    }

    ResultType(int messageId, int regMessageId) {
        this.messageId = messageId;
        this.regMessageId = regMessageId;
    }

    /**
     * Maps an outcome of the UAF client to a result type; outcomes without a counterpart give FAILURE.
     */
    public static ResultType fromOutcome(Outcome outcome) {
        if (outcome == null) {
            return FAILURE;
        }
        for (ResultType type : values()) {
            if (type.name().equals(outcome.name())) {
                return type;
            }
        }
        return FAILURE;
    }

    /**
     * @return the text describing this result
     */
    public String getMessage(Context context) {
        return context.getString(messageId);
    }

    /**
     * @return the error text shown to the user, which the UI config can override ("error_" + name in lower case)
     */
    public String getErrorMessage(Context context) {
        return UiConfig.getText(context, UIConfigTags.GLOBAL_LEVEL, "error_" + name().toLowerCase(), messageId);
    }

    /**
     * @return the error text shown to the user for a failed authentication
     */
    public String getAuthErrorMessage(Context context) {
        return UiConfig.getText(context, UIConfigTags.GLOBAL_LEVEL, "auth_error_" + name().toLowerCase(), messageId);
    }

    /**
     * @return the error text shown to the user for a failed registration
     */
    public String getRegErrorMessage(Context context) {
        return UiConfig.getText(context, UIConfigTags.GLOBAL_LEVEL, "reg_error_" + name().toLowerCase(), regMessageId);
    }
}
