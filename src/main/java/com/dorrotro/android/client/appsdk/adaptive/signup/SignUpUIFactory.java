/*
 * Shared singleton whose createSignUpFragment returns a new SignUpFragment bound to the given
 * SignUpController.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

/**
 * Creates the sign-up fragment.
 */
public class SignUpUIFactory {

    private static final SignUpUIFactory instance = new SignUpUIFactory();

    public static SignUpUIFactory getInstance() {
        return instance;
    }

    public BaseSignUpFragment createSignUpFragment(SignUpController controller) {
        return new SignUpFragment(controller);
    }
}
