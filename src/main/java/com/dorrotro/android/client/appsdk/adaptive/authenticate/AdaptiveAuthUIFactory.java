/*
 * Shared singleton that builds the adaptive authentication fragment, bound to the given
 * AuthenticationController, and the user name fragment; each call returns a new fragment.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import androidx.fragment.app.Fragment;

/**
 * Creates the adaptive authentication fragment and its user name page.
 */
public class AdaptiveAuthUIFactory {

    private static final AdaptiveAuthUIFactory instance = new AdaptiveAuthUIFactory();

    public static AdaptiveAuthUIFactory getInstance() {
        return instance;
    }

    public BaseAdaptiveAuthFragment createAuthFragment(AuthenticationController controller) {
        return new AdaptiveAuthenticationFragment(controller);
    }

    public Fragment createUsernameFragment() {
        return new UserNameFragment();
    }
}
