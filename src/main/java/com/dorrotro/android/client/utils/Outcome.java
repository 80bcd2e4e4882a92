package com.dorrotro.android.client.utils;

/**
 * Enumerates all the outcome types that are returned to the client app from the NNL client.
 * Some of those error codes are defined in the FIDO standards, some are NNL internal.
 * This enum provides mapping code to a type and a way to obtain codes from a type.
 */
public enum Outcome {

    /**
     * Success.
     * Turns into UAF_ERR_OK (=0), UAF_ASM_STATUS_OK (=0), and UAF_CMD_STATUS_OK (=0)
     * and CAL_ERR_NONE (=0).
     */
    SUCCESS(new Codes()
            .uafError(0)
            .uafAsmStatus(0)
            .uafCmdStatus(0)
            .calError(0)),

    /**
     * Unknown failure.
     * Turns into UAF_ERR_UNKNOWN (=255), UAF_ASM_STATUS_ERROR (=1), and UAF_CMD_STATUS_ERR_UNKNOWN (=1).
     * and CAL_ERR_ERROR (=1).
     */
    FAILURE(new Codes()),

    /**
     * User interaction (e.g. consent dialog) is required.
     * Turns into UAF_ERR_USER_ACTIONABLE (=1).
     * Does not map to any FIDO error codes.
     */
    WAIT_USER_ACTION(new Codes()
            .uafError(1)),

    /**
     * Protocol request received via non-encrypted channel.
     * Turns into UAF_ERR_INSECURE_TRANSPORT (=2).
     * Does not map to any FIDO error codes.
     */
    INSECURE_TRANSPORT(new Codes()
            .uafError(2)),

    /**
     * The request has been cancelled by user.
     * Turns into UAF_ERR_CANCELED (=3) and UAF_ASM_STATUS_CANCELLED (=3)
     * and UAF_CMD_STATUS_CANCELLED (=5) and CAL_ERR_CANCELLED (=13).
     * Does not map to any FIDO error codes.
     */
    CANCELED(new Codes()
            .uafError(3)
            .uafAsmStatus(3)
            .uafCmdStatus(5)
            .calError(13)),

    /**
     * The application is not compatible with current authenticators in the device.
     * Turns into UAF_ERR_NOT_COMPATIBLE (=4).
     * Does not map to any FIDO error codes.
     */
    NOT_COMPATIBLE(new Codes()
            .uafError(4)),

    /**
     * Requested operation does not match the internal state.
     * Turns into UAF_ERR_NO_MATCH (=5).
     * Does not map to any FIDO error codes.
     */
    NO_MATCH(new Codes()
            .uafError(5)),

    /**
     * Protocol error.
     * Turns into UAF error code 6.
     * Does not map to any FIDO error codes.
     */
    PROTOCOL_ERROR(new Codes()
            .uafError(6)),

    /**
     * Application not found.
     * Turns into UAF_ERR_APP_NOT_FOUND (=7).
     * Does not map to any FIDO error codes.
     */
    APP_NOT_FOUND(new Codes()
            .uafError(7)),

    /**
     * Key(s) created as a result of a protocol operation disappeared permanently.
     * Examples include uninstalling an FIS-based authenticator.
     * Turns into UAF_ERR_KEY_DISAPPEARED_PERMANENTLY (=9),
     * and UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY (=9)
     * and UAF_CMD_STATUS_KEY_DISAPPEARED_PERMANENTLY (=9)
     * and CAL_ERR_KEY_DISAPPEARED_PERMANENTLY (=14).
     * Does not map to any FIDO error codes.
     */
    KEY_DISAPPEARED_PERMANENTLY(new Codes()
            .uafError(9)
            .uafAsmStatus(9)
            .uafCmdStatus(9)
            .calError(14)),

    /**
     * UAF_ERR_ACCESS_DENIED (=12),
     * and UAF_ASM_STATUS_ACCESS_DENIED (=2),
     * and UAF_CMD_STATUS_ACCESS_DENIED (=2).
     * Does not map to any FIDO error codes.
     */
    ACCESS_DENIED(new Codes()
            .uafError(12)
            .uafAsmStatus(2)
            .uafCmdStatus(2)),

    /**
     * Invalid transaction content (transaction content does not fit into one screen?).
     * Turns into,
     * UAF_ERR_INVALID_TRANSACTION_CONTENT (=13),
     * and UAF_ASM_STATUS_WRONG_PARAM (=4),
     * and UAF_CMD_STATUS_WRONG_PARAM (=4).
     * Does not map to any FIDO error codes.
     */
    INVALID_TRANSACTION_CONTENT(new Codes()
            .uafError(13)
            .uafAsmStatus(4)
            .uafCmdStatus(4)),

    /**
     * User did not respond to a user verification prompt in a timely fashion.
     * Can be used by an authenticator to limit the time the authenticator waits
     * for a user until timing out.
     * Can also be used by a client app UI to limit the time the app waits for the user
     * after the user is prompted for authenticator operation.
     * If and when the user responds to a prompt after this status value is returned by the app,
     * the app will have to decide what to do with this response.
     * Turns into UAF_ERR_USER_NOT_RESPONSIVE (=14),
     * and UAF_ASM_STATUS_USER_NOT_RESPONSIVE (=14),
     * and UAF_CMD_STATUS_USER_NOT_RESPONSIVE (=14),
     * and CAL_ERR_USER_NOT_RESPONSIVE (=18).
     * Does not map to any FIDO error codes.
     */
    USER_NOT_RESPONSIVE(new Codes()
            .uafError(14)
            .uafAsmStatus(14)
            .uafCmdStatus(14)
            .calError(18)),

    /**
     * Temporary lockout due to too many authenticator failures.
     * Turns into UAF_ERR_INSUFFICIENT_AUTHENTICATOR_RESOURCES (=15),
     * and UAF_ASM_STATUS_INSUFFICIENT_RESOURCES (=15),
     * and UAF_CMD_STATUS_INSUFFICIENT_RESOURCES (=15).
     * Does not map to any FIDO error codes.
     */
    INSUFFICIENT_AUTHENTICATOR_RESOURCES(new Codes()
            .uafError(15)
            .uafAsmStatus(15)
            .uafCmdStatus(15)),

    /**
     * Permanent lockout due to too many authenticator failures.
     * Turns into UAF_ERR_USER_LOCKOUT (=16),
     * and UAF_ASM_STATUS_USER_LOCKOUT (=16),
     * and UAF_CMD_STATUS_USER_LOCKOUT (=16),
     * and CAL_ERR_USER_LOCKOUT (=11).
     * Does not map to any FIDO error codes.
     */
    USER_LOCKOUT(new Codes()
            .uafError(16)
            .uafAsmStatus(16)
            .uafCmdStatus(16)
            .calError(11)),

    /**
     * CAL: Authenticator disconnected
     */
    AUTHENTICATOR_DISCONNECTED(new Codes()
            .uafAsmStatus(11)),

    /**
     * User is not enrolled.
     * Turns into UAF_ERR_USER_NOT_ENROLLED (=17)
     * and UAF_ASM_STATUS_USER_NOT_ENROLLED (=17)
     * and UAF_CMD_STATUS_USER_NOT_ENROLLED (=3)
     * and CAL_ERR_USER_NOT_ENROLLED (=15).
     * Does not map to any FIDO error codes.
     */
    USER_NOT_ENROLLED(new Codes()
            .uafError(17)
            .uafAsmStatus(17)
            .uafCmdStatus(3)
            .calError(15)),

    /**
     * Turns into UAF_ERR_AUTHENTICATOR_UNAVAILABLE (=19),
     * and UAF_ASM_STATUS_AUTHENTICATOR_UNAVAILABLE (=19),
     * and CAL_ERR_AUTHENTICATOR_UNAVAILABLE (=19).
     * Does not map to any FIDO error codes.
     */
    AUTHENTICATOR_UNAVAILABLE(new Codes()
            .uafError(19)
            .uafAsmStatus(19)
            .calError(19)),

    /**
     * Turns into UAF_CMD_STATUS_CMD_NOT_SUPPORTED (=6) and CAL_ERR_CMD_NOT_SUPPORTED (=2).
     * Does not map to any FIDO error codes.
     */
    CMD_NOT_SUPPORTED(new Codes()
            .uafCmdStatus(6)
            .calError(2)),

    /**
     * Turns into UAF_CMD_STATUS_ATTESTATION_NOT_SUPPORTED (=7).
     * Does not map to any FIDO error codes.
     */
    ATTESTATION_NOT_SUPPORTED(new Codes()
            .uafCmdStatus(7)),

    /**
     * Turns into UAF_CMD_STATUS_PARAMS_INVALID (=8).
     * Does not map to any FIDO error codes.
     */
    PARAMS_INVALID(new Codes()
            .uafCmdStatus(8)),

    /**
     * Turns into UAF_CMD_STATUS_TIMEOUT (=10).
     * Does not map to any FIDO error codes.
     */
    TIMEOUT(new Codes()
            .uafCmdStatus(10)),

    /**
     * Turns into UAF_CMD_STATUS_ERR_PIN_SLOTRESET (=13).
     * Does not map to any FIDO error codes.
     */
    ERR_PIN_SLOTRESET(new Codes()
            .uafCmdStatus(13)),

    /**
     * Turns into UAF_CMD_STATUS_AUTHENTICATOR_EXISTS (=17).
     * Does not map to any FIDO error codes.
     */
    AUTHENTICATOR_EXISTS(new Codes()
            .uafCmdStatus(17)),

    /**
     * UAF_CMD_STATUS_SAMSUNG_USER_LOCKOUT (=16,383).
     * Does not map to any FIDO error codes.
     */
    SAMSUNG_USER_LOCKOUT(new Codes()
            .uafCmdStatus(16383)),

    /**
     * The KFActivity has already been initialized.
     * Does not map to any FIDO error codes.
     */
    ALREADY_INITIALIZED,

    /**
     * Thrown by the Dispatcher when it cannot find the package of the Authenticator to which the
     * incoming intent is addressed to.
     */
    NOT_INSTALLED,

    CHANGE_AUTHENTICATOR,

    /**
     * The operation is not supported by the client app or by the authenticator.
     * Does not map to any FIDO error codes.
     */
    NOT_SUPPORTED,

    /**
     * Message contains invalid data.
     */
    INVALID_MESSAGE,

    /**
     * A session failure probably due to a session timeout.
     * Wait for authenticator communication request or just resubmit the request.
     */
    BAD_TOKEN,

    /**
     * The app context does not match the destination authenticator.
     * Does not map to any FIDO error codes.
     */
    MISMATCH,

    /**
     * Client failed to serve request from cache.
     * Turns into UAF_ERR_FALLBACK (=12287),
     * and UAF_ASM_STATUS_FALLBACK (=12287),
     * and UAF_CMD_STATUS_FALLBACK (=238),
     * and CAL_ERR_FALLBACK (=16).
     * Does not map to any FIDO error codes.
     */
    FALLBACK(new Codes()
            .uafError(12287)
            .uafAsmStatus(12287)
            .uafCmdStatus(238)
            .calError(16)),

    /**
     * User canceled using the Fido UI (UAFProxy)
     * For example, canceled by an input prompt such as PIN or fingerprint.
     * Does not map to any FIDO error codes.
     */
    SYSTEM_CANCELED(new Codes()
            .uafError(18)
            .uafAsmStatus(18)
            .uafCmdStatus(18)
            .calError(17));

    private static class Codes {
        public short mUafError = (short) 0xFF;
        public short mUafAsmStatus = 1;
        public short mUafCmdStatus = 1;
        public int mCalError = 1;

        public Codes calError(final int calError) {
            mCalError = calError;
            return this;
        }

        public Codes uafAsmStatus(final int uafAsmStatus) {
            mUafAsmStatus = (short) uafAsmStatus;
            return this;
        }

        public Codes uafCmdStatus(final int uafCmdStatus) {
            mUafCmdStatus = (short) uafCmdStatus;
            return this;
        }

        public Codes uafError(final int uafError) {
            mUafError = (short) uafError;
            return this;
        }
    }

    private final Codes mCodes;

    Outcome(final Codes codes) {
        this.mCodes = codes;
    }

    Outcome() {
        this.mCodes = new Codes();
    }

    public static Outcome fromAsmStatusCode(final short code) {

        if (FAILURE.getUafAsmStatusCode() == code)
            return FAILURE;

        for (Outcome outcome : Outcome.values())
            if (outcome.getUafAsmStatusCode() == code)
                return outcome;

        return FAILURE;
    }

    public static Outcome fromCalErrorCode(final int code) {

        if (FAILURE.getCalErrorCode() == code)
            return FAILURE;

        for (Outcome outcome : Outcome.values())
            if (outcome.getCalErrorCode() == code)
                return outcome;

        return FAILURE;
    }

    public static Outcome fromUafCmdStatusCode(final short code) {

        if (FAILURE.getUafCmdStatusCode() == code)
            return FAILURE;

        for (Outcome outcome : Outcome.values())
            if (outcome.getUafCmdStatusCode() == code)
                return outcome;

        return FAILURE;
    }

    public static Outcome fromUafErrorCode(final short uafErrorCode) {

        if (FAILURE.getUafErrorCode() == uafErrorCode)
            return FAILURE;

        for (Outcome outcome : Outcome.values())
            if (outcome.getUafErrorCode() == uafErrorCode)
                return outcome;

        return FAILURE;
    }

    public int getCalErrorCode() {
        return mCodes.mCalError;
    }

    public short getUafAsmStatusCode() {
        return mCodes.mUafAsmStatus;
    }

    public short getUafCmdStatusCode() {
        return mCodes.mUafCmdStatus;
    }

    public short getUafErrorCode() {
        return mCodes.mUafError;
    }
}
