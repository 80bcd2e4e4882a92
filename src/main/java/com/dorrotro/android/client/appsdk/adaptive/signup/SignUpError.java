/*
 * Lists the sign-up form errors, each pairing a string resource with a UI config key. getText
 * passes both to UiConfig.getText at the sign-up view level, so the configured text for the key
 * can replace the built-in resource.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

import android.content.Context;

import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

/**
 * Errors shown on the sign-up form.
 */
public enum SignUpError {
    FULL_NAME_REQUIRED(R.string.nnl_appsdk_adaptive_sign_up_full_name_required, "sign_up_full_name_required"),
    /**
     * The keys are stored rather than derived from the constant names because they differ from
     * them: USER_NAME_REQUIRED uses "sign_up_username_required" and OTHER uses
     * "sign_up_something_went_wrong".
     */
    USER_NAME_REQUIRED(R.string.nnl_appsdk_adaptive_sign_up_user_name_required, "sign_up_username_required"),
    INVALID_USERNAME(R.string.nnl_appsdk_adaptive_sign_up_invalid_user_name, "sign_up_invalid_username"),
    EMAIL_ADDRESS_REQUIRED(R.string.nnl_appsdk_adaptive_sign_up_email_required, "sign_up_email_required"),
    INVALID_EMAIL_ADDRESS(R.string.nnl_appsdk_adaptive_sign_up_invalid_email, "sign_up_invalid_email"),
    PHONE_NUMBER_REQUIRED(R.string.nnl_appsdk_adaptive_sign_up_phone_required, "sign_up_phone_number_required"),
    INVALID_PHONE_NUMBER(R.string.nnl_appsdk_adaptive_sign_up_invalid_phone, "sign_up_invalid_phone"),
    ACCOUNT_ALREADY_EXISTS(R.string.nnl_appsdk_adaptive_sign_up_account_exists, "sign_up_account_already_exists"),
    CONNECTION_ERROR(R.string.nnl_appsdk_adaptive_sign_up_connection_error, "sign_up_connection_error"),
    /**
     * Catch-all error; its text comes from the shared something-went-wrong resource.
     */
    OTHER(R.string.nnl_appsdk_adaptive_something_went_wrong, "sign_up_something_went_wrong");

    private final int messageResId;
    private final String messageKey;

    SignUpError(int messageResId, String messageKey) {
        this.messageResId = messageResId;
        this.messageKey = messageKey;
    }

    public String getText(Context context) {
        return UiConfig.getText(context, UIConfigTags.LEVELS_SIGN_UP_VIEW, messageKey, messageResId);
    }
}
