package com.dorrotro.android.client.asm.sdk;

import java.util.EnumSet;
import java.util.Map;

/**
 * An authenticator kernel: processes UAF authenticator commands (TLV).
 */
public interface IAuthenticatorKernel {

    /**
     * Keys of the additional data handed between the ASM core and the kernel.
     */
    enum AKDataKeys {
        /** IMatcher.MatcherInParams for matchers managed by the kernel */
        MATCHER_IN_PARAMS,
        /** byte[] challenge for the Android key attestation */
        KSATTESTATIONCHALLENGE,
        /** byte[] attestation certificate chain, set by the kernel */
        KSATTESTATIONX509,
        /** Integer seconds the key may be used after user authentication */
        AUTH_VALIDITY_DURATION,
        /** Boolean: the key is used without showing the fingerprint UI */
        AUTH_FP_SILENTLY
    }

    /**
     * Attachment hints (FIDO UAF registry, ATTACHMENT_HINT_*).
     */
    enum AttachmentHint {
        ATTACHMENT_HINT_INTERNAL(0x0001),
        ATTACHMENT_HINT_EXTERNAL(0x0002),
        ATTACHMENT_HINT_WIRED(0x0004),
        ATTACHMENT_HINT_WIRELESS(0x0008),
        ATTACHMENT_HINT_NFC(0x0010),
        ATTACHMENT_HINT_BLUETOOTH(0x0020),
        ATTACHMENT_HINT_NETWORK(0x0040),
        ATTACHMENT_HINT_READY(0x0080),
        ATTACHMENT_HINT_WIFI_DIRECT(0x0100);

        private final long uafValue;

        AttachmentHint(final long uafValue) {
            this.uafValue = uafValue;
        }

        public static long getUafValue(final EnumSet<AttachmentHint> hints) {
            long value = 0;
            for (AttachmentHint hint : hints) {
                value |= hint.uafValue;
            }
            return value;
        }
    }

    /**
     * @return true when the kernel is ready after initialization
     */
    boolean postProcess();

    EnumSet<AttachmentHint> getAttachmentHint();

    IAKDigestMethod getDigestMethod();

    /**
     * @param request           UAF authenticator command (TLV)
     * @param registeredKeyInfo additional data for the command
     * @return the command response (TLV), null if the command is not supported
     * @throws AuthenticatorException on failure
     */
    byte[] processRequest(byte[] request, Map<AKDataKeys, Object> registeredKeyInfo) throws AuthenticatorException;

    /**
     * @return true when Deregister needs the key handles of the registrations
     */
    boolean requiresKeyHandleForDereg();
}
