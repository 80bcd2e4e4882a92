/*
 * Singleton factory for the pending authentications screen; every createFragment call returns a
 * new PendingAuthsFragment wired to the given controller, never a cached one.
 */
package com.dorrotro.android.client.appsdk_plus.pending_auth;

/**
 * Creates the pending authentications fragment.
 */
public class PendingAuthsUIFactory {

    private static final PendingAuthsUIFactory instance = new PendingAuthsUIFactory();

    public static PendingAuthsUIFactory getInstance() {
        return instance;
    }

    public BasePendingAuthsFragment createFragment(PendingAuthsController controller) {
        return new PendingAuthsFragment(controller);
    }
}
