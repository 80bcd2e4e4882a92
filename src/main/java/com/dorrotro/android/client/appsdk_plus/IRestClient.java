package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.JsonObject;

/**
 * Sends the library's REST requests to the FIDO server. The default implementation is {@link DefaultRestClient};
 * an app can hand in its own through {@link RestClientFactory#setInstance(RestClientFactory)}.
 */
public interface IRestClient {
    /**
     * Sends a request to the server and returns its reply.
     *
     * @param request the request body ({@link RestRequest#toJSON()})
     * @param params  server URL, session data and extras of the request; the client stores the state of the
     *                exchange (session data, state cookie, TLS certificate, channel bindings) back into it
     * @return the server reply, read with {@link RestResponse#fromJSON(JsonObject)}
     */
    JsonObject sendRequest(JsonObject request, RestParams params);
}
