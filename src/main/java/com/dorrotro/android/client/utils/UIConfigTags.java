/*
 * Holds fixed level paths that other code uses as keys into the "views" tree of the UI
 * configuration, and nothing here changes after class loading. One-name paths address a screen
 * node directly below the top of the tree. Two-name paths place a screen node inside a parent
 * node, outermost name first.
 */
package com.dorrotro.android.client.utils;

import java.util.Collections;
import java.util.List;

/**
 * Level paths in the UI configuration (see {@link UiConfig}) where the texts of each screen are looked up.
 * A path lists the nested levels from the top of the "views" tree; the empty path is the global level.
 */
@SuppressWarnings("unchecked")
public final class UIConfigTags {

    /**
     * Collections.emptyList returns a shared immutable list, so adding to this path throws
     * UnsupportedOperationException instead of altering the global level.
     */
    public static final List<String> GLOBAL_LEVEL = Collections.emptyList();

    /**
     * A single name addresses a screen node one level below the top, for example "fido_view".
     */
    public static final List<String> LEVELS_FIDO_VIEW = UIConfigTags$$ExternalSyntheticBackport5.m("fido_view");
    public static final List<String> LEVELS_METHODS_VIEW = UIConfigTags$$ExternalSyntheticBackport6.m("methods_view");
    public static final List<String> LEVELS_SIGN_IN_VIEW = UIConfigTags$$ExternalSyntheticBackport7.m("sign_in_view");
    public static final List<String> LEVELS_SIGN_UP_VIEW = UIConfigTags$$ExternalSyntheticBackport8.m("sign_up_view");
    /**
     * The sign-up method screen is looked up inside "sign_up_view", not at the top of the tree.
     */
    public static final List<String> LEVELS_SIGN_UP_METHOD_VIEW = UIConfigTags$$ExternalSyntheticBackport2.m("sign_up_view", "sign_up_method_view");
    public static final List<String> LEVELS_SUGGEST_REG_VIEW = UIConfigTags$$ExternalSyntheticBackport9.m("suggest_reg_view");
    public static final List<String> LEVELS_ADAPTIVE_VIEW = UIConfigTags$$ExternalSyntheticBackport20.m("adaptive_view");
    public static final List<String> LEVELS_OTP_VIEW = UIConfigTags$$ExternalSyntheticBackport21.m("otp_view");
    /**
     * The three OTP screens share "otp_view" as their outer level, and each adds its own second
     * level: input, provide and confirm.
     */
    public static final List<String> LEVELS_INPUT_OTP_VIEW = UIConfigTags$$ExternalSyntheticBackport3.m("otp_view", "input_otp_view");
    public static final List<String> LEVELS_PROVIDE_OTP_VIEW = UIConfigTags$$ExternalSyntheticBackport4.m("otp_view", "provide_otp_view");
    public static final List<String> LEVELS_CONFIRM_OTP_VIEW = UIConfigTags$$ExternalSyntheticBackport22.m("otp_view", "confirm_otp_view");
    public static final List<String> LEVELS_TRY_FIDO_VIEW = UIConfigTags$$ExternalSyntheticBackport5.m("try_fido_view");
    public static final List<String> LEVELS_TRANS_CONFIRMATION_VIEW = UIConfigTags$$ExternalSyntheticBackport6.m("trans_confirmation_view");
    public static final List<String> LEVELS_SELECT_FIDO_CLIENT_VIEW = UIConfigTags$$ExternalSyntheticBackport7.m("select_fido_client_view");
    public static final List<String> LEVELS_MANAGE_REG_VIEW = UIConfigTags$$ExternalSyntheticBackport8.m("manage_reg_view");
    public static final List<String> LEVELS_RENAME_REGISTRATION_VIEW = UIConfigTags$$ExternalSyntheticBackport9.m("rename_registration_view");
    public static final List<String> LEVELS_PENDING_AUTHS_VIEW = UIConfigTags$$ExternalSyntheticBackport20.m("pending_auths_view");
    public static final List<String> LEVELS_FINGERPRINT_VIEW = UIConfigTags$$ExternalSyntheticBackport21.m("fingerprint_view");
    public static final List<String> LEVELS_PIN_VIEW = UIConfigTags$$ExternalSyntheticBackport5.m("pin_view");
    public static final List<String> LEVELS_SCANNER_VIEW = UIConfigTags$$ExternalSyntheticBackport6.m("scanner_view");

    private UIConfigTags() {
    }
}
