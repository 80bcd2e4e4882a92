/*
 * Singleton factory for the registration screen; each createFragment call returns a new
 * FidoRegisterFragment that holds the given controller.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

/**
 * Creates the FIDO registration fragment.
 */
public class FidoRegUIFactory {

    private static final FidoRegUIFactory instance = new FidoRegUIFactory();

    public static FidoRegUIFactory getInstance() {
        return instance;
    }

    public BaseFidoRegFragment createFragment(FidoRegistrationController controller) {
        return new FidoRegisterFragment(controller);
    }
}
