package com.dorrotro.android.client.utils;

import java.util.List;

/**
 * A factory to create a chain of {@link IAuthenticatorFilter}.
 */
public abstract class AuthenticatorFilterChainFactory {
    private static AuthenticatorFilterChainFactory instance;

    /**
     * Sets an instance of this factory
     *
     * @param instance instance
     */
    public static void setInstance(AuthenticatorFilterChainFactory instance) {
        synchronized (AuthenticatorFilterChainFactory.class) {
            AuthenticatorFilterChainFactory.instance = instance;
        }
    }

    /**
     * Gets an instance of this factory
     *
     * @return factory or null
     */
    public static AuthenticatorFilterChainFactory getInstance() {
        return instance;
    }

    /**
     * Creates a filter chain.
     *
     * @param apiMethod API method to be performed
     *
     * @return a list of {@link IAuthenticatorFilter}
     */
    public abstract List<IAuthenticatorFilter> createFilterChain(String apiMethod);
}
