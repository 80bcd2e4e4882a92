package com.dorrotro.android.client.asm.api;

/**
 * Matcher protection types (FIDO UAF registry, MATCHER_PROTECTION_*).
 */
public enum MatcherProtection {
    MATCHER_PROTECTION_SOFTWARE((short) 0x0001),
    MATCHER_PROTECTION_TEE((short) 0x0002),
    MATCHER_PROTECTION_ON_CHIP((short) 0x0004);

    private final short uafValue;

    MatcherProtection(final short uafValue) {
        this.uafValue = uafValue;
    }

    /**
     * @return the value used in the UAF protocol
     */
    public short getUafValue() {
        return uafValue;
    }
}
