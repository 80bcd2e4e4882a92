/*
 * Singleton factory for the manage registrations screen; each createFragment call builds a new
 * TokenDeregistrationFragment bound to the given controller.
 */
package com.dorrotro.android.client.appsdk_plus.management;

/**
 * Creates the manage registrations fragment.
 */
public class ManageUIFactory {

    private static final ManageUIFactory instance = new ManageUIFactory();

    public static ManageUIFactory getInstance() {
        return instance;
    }

    public BaseManageFragment createFragment(ManageRegistrationController controller) {
        return new TokenDeregistrationFragment(controller);
    }
}
