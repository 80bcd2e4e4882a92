package com.dorrotro.android.client.asm.sdk;

/**
 * FIDO protocol an authenticator serves.
 */
public enum ProtocolType {
    UAF
}
