/*
 * Keeps one replaceable process-wide REST client factory, and getInstance installs the default
 * factory when none was set.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;

public abstract class RestClientFactory {
    private static RestClientFactory instance;

    public static void setInstance(RestClientFactory rcf) {
        synchronized(RestClientFactory.class) {
            instance = rcf;
        }
    }

    static public RestClientFactory getInstance() {
        if (instance == null)
            setInstance(new DefaultRestClientFactory());
        return instance;
    }

    abstract public IRestClient createRestClient(Context context, String serverUrl);
}
