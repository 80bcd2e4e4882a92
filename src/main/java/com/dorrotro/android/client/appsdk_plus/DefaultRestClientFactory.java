package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;
import android.util.Pair;

import java.util.HashMap;

/**
 * Creates the REST client for the server adapter named by {@link AuthType}, JSON when none is given.
 */
public class DefaultRestClientFactory extends RestClientFactory {

    @Override
    public IRestClient createRestClient(Context context, String serverAdapter) {
        AuthType authType = (serverAdapter == null || serverAdapter.isEmpty()) ? AuthType.JSON : AuthType.valueOf(serverAdapter);

        switch (authType) {
            case OIDC:
                // session tokens go to the server as headers; session data comes back in the JSON body
                HashMap<String, Pair<DefaultRestClient.SessionType, DefaultRestClient.SessionType>> sessionMap = new HashMap<>();
                sessionMap.put("default", new Pair<>(DefaultRestClient.SessionType.HEADER, DefaultRestClient.SessionType.JSON));
                return new OidcRestClient(context, sessionMap);
            case JSON:
            default:
                return new DefaultRestClient(context);
        }
    }
}
