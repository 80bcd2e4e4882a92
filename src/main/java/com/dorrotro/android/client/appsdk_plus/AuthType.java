package com.dorrotro.android.client.appsdk_plus;

/**
 * Server adapters ({@code serverAdapter} of {@link AppSdkPlusJson}, {@code restClientParams} of
 * {@link AppSdkPlusConfig}): how the REST client talks to the server.
 */
public enum AuthType {
    /**
     * Plain JSON requests, the session carried in the JSON body ({@link DefaultRestClient}).
     */
    JSON,
    /**
     * OpenID Connect: authentication through the authorization endpoint ({@link OidcRestClient}).
     */
    OIDC
}
