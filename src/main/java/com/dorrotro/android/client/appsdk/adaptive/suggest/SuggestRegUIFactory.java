/*
 * Shared singleton whose createFragment returns a new SuggestRegistrationFragment, bound to the
 * given SuggestRegistrationController, on each call.
 */
package com.dorrotro.android.client.appsdk.adaptive.suggest;

/**
 * Creates the fragment that suggests registering a platform authenticator.
 */
public class SuggestRegUIFactory {

    private static final SuggestRegUIFactory instance = new SuggestRegUIFactory();

    public static SuggestRegUIFactory getInstance() {
        return instance;
    }

    public BaseSuggestRegFragment createFragment(SuggestRegistrationController controller) {
        return new SuggestRegistrationFragment(controller);
    }
}
