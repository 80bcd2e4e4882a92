package com.dorrotro.android.client.appsdk.adaptive.signup;

import java.util.HashMap;

/**
 * Allows the application to provide the sign-up processor. Sign-up is offered only when an instance is set.
 */
public abstract class SignUpProcessorFactory {

    private static SignUpProcessorFactory instance;

    public static synchronized void setInstance(SignUpProcessorFactory factory) {
        instance = factory;
    }

    public static synchronized SignUpProcessorFactory getInstance() {
        return instance;
    }

    /**
     * @param options the sign-up parameters (fullName, userName, emailAddress, phoneNumber, photoID, fido)
     * @return a new sign-up processor
     */
    public abstract ISignUpProcessor createSignUpProcessor(HashMap<String, String> options);
}
