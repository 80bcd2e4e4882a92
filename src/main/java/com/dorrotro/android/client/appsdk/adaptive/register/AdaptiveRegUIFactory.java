/*
 * Shared singleton whose createFragment returns a new AdaptiveRegisterFragment, bound to the given
 * RegistrationController, on every call.
 */
package com.dorrotro.android.client.appsdk.adaptive.register;

/**
 * Creates the adaptive method registration fragment.
 */
public class AdaptiveRegUIFactory {

    private static final AdaptiveRegUIFactory instance = new AdaptiveRegUIFactory();

    public static AdaptiveRegUIFactory getInstance() {
        return instance;
    }

    public BaseAdaptiveRegFragment createFragment(RegistrationController controller) {
        return new AdaptiveRegisterFragment(controller);
    }
}
