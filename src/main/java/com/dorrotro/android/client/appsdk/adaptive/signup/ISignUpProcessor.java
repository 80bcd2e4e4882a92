package com.dorrotro.android.client.appsdk.adaptive.signup;

import com.dorrotro.android.client.appsdk_plus.SessionData;

import java.util.Map;

/**
 * ISignUpProcessor creates the new user's account. The application provides it through {@link SignUpProcessorFactory}.
 */
public interface ISignUpProcessor {

    /**
     * The account being created: its user name and the session data the following method set-ups are made with.
     */
    class SignUpSession {
        public final String userName;
        public final SessionData sessionData;

        public SignUpSession(String userName, SessionData sessionData) {
            this.userName = userName;
            this.sessionData = sessionData;
        }
    }

    /**
     * Starts the account creation with the values of the sign-up form, keyed by {@link SignUpController.SignUpLabel} names.
     * Throws AppSDKException with ResultType.ALREADY_INITIALIZED when the account already exists.
     */
    SignUpSession startSignUp(Map<String, String> form);

    /**
     * Completes the account creation after the methods were set up.
     */
    SignUpSession finishSignUp(SignUpSession session);
}
