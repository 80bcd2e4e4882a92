/*
 * Exception for a failed sign-up that carries a SignUpError and a message, and is always reported
 * to its base class as ResultType.FAILURE.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;

class SignUpException extends AppSDKException {
    final SignUpError error;
    final String message;

    public SignUpException(SignUpError error, String message) {
        super(ResultType.FAILURE);
        this.error = error;
        this.message = message;
    }
}
