/*
 * Checked exception that IAuthenticatorKernel.processRequest declares for failures; one
 * constructor also keeps the cause.
 */
package com.dorrotro.android.client.asm.sdk;

/**
 * Failure inside an authenticator kernel.
 */
public class AuthenticatorException extends Exception {

    public AuthenticatorException(final String message) {
        super(message);
    }

    public AuthenticatorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
