/*
 * Sends one library request as JSON through HttpClient and returns the server's reply as a
 * JsonObject, raising AppSDKException for connection, HTTP and parse failures. For operations that
 * are not adaptive, session data from RestParams is stored in mSessionData and sent inside the
 * JSON body or as cookies. The first element of the pair that mSessionMap gives for the operation
 * decides which. The second element decides where FINISH_AUTH and FINISH_REG responses carry new
 * session data. Channel bindings, the TLS certificate and Set-Cookie headers are copied back into
 * RestParams after each call.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ErrorInfoHelper;
import com.dorrotro.android.client.appsdk.OperationType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.HttpClient;
import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * Default IRestClient implementation that sends the library's REST requests through HttpClient.
 */
public class DefaultRestClient implements IRestClient {
    private static final String TAG = "DefaultRestClient";

    public enum SessionType {JSON,
    COOKIE, HEADER}

    protected Context mContext;
    /**
     * Maps an OperationType name, or the key "default", to a pair of request and response session
     * types. getSessionType uses "default" for any operation name not in the map.
     */
    protected HashMap<String, Pair<SessionType, SessionType>> mSessionMap = new HashMap<>();

    /**
     * Replaced on each non-adaptive sendRequest by setSessionData; buildRequestBody reads it for
     * JSON sessions.
     */
    protected SessionData mSessionData = null;

    /**
     * Leaves mContext null and mSessionMap without entries, so no "default" session type is set.
     */
    protected DefaultRestClient() {
    }

    public DefaultRestClient(Context context) {
        this.mContext = context;
        // Every operation uses JSON session data in both directions.
        mSessionMap.put("default", new Pair<>(SessionType.JSON, SessionType.JSON));
    }

    public DefaultRestClient(Context context, HashMap<String, Pair<SessionType, SessionType>> sessionMap) {
        this.mContext = context;
        // The supplied map is used as is; getSessionType looks up "default" for operations it
        // lacks.
        mSessionMap = sessionMap;
    }

    @Override
    public JsonObject sendRequest(JsonObject json, RestParams params) {
        HttpClient request;
        String msg;
        try {
            // The "operation" field decides how the session is handled and whether new session
            // data is captured afterwards.
            OperationType operation = OperationType.getByName(json.get("operation").getAsString());
            HashMap<String, String> extras = params.getExtras();
            if (!operation.isAdaptive()) {
                setSessionData(params.getSessionData());

                // With no stored session data, requestSessionType stays null and neither body
                // session fields nor cookies are added.
                SessionType requestSessionType = null;
                if (mSessionData != null && mSessionData.size() > 0)
                    requestSessionType = getSessionType(operation).first;
                msg = buildRequestBody(json, extras, requestSessionType);

                request = createRequest(params.getServerUrl(), msg, extras, operation);
                // For COOKIE sessions the stored cookies are set on the request rather than put in
                // the body.
                if (requestSessionType == SessionType.COOKIE) {
                    request.setCookies(mSessionData.getCookies());
                }
            } else {
                // Adaptive operations send the caller's JSON unchanged, without session data.
                msg = json.toString();
                request = createRequest(params.getServerUrl(), msg, extras, operation);
            }

            List<String> stateCookie = params.getStateCookie();

            // Each state cookie gets a trailing semicolon, e.g. ["a=1", "b=2"] gives "a=1;b=2;".
            if (stateCookie != null && !stateCookie.isEmpty()) {
                final StringBuilder builder = new StringBuilder();

                for (String c : stateCookie) {
                    builder.append(c);
                    builder.append(";");
                }

                request.addCookies(builder.toString());
            }

            if (params.getTlsCert() != null) {
                request.setTlsCert(params.getTlsCert());
            }

            String responseString = sendRequest(request);
            // Parsed before the status check so that its additionalErrorInfo can be attached to
            // any exception.
            RestResponse response = RestResponse.fromJSON(responseString);

            // An empty error body gives BAD_SESSION on 401 and SERVER_ERROR otherwise. A non-empty
            // one whose server status is missing or equals the success code gives
            // INVALID_SERVER_RESPONSE. Any other error body falls through and is returned.
            if (request.getStatusCode() >= 400) {
                if (responseString == null || responseString.isEmpty()) {
                    if (request.getStatusCode() == 401) {
                        AppSDKException ex = new AppSDKException(ResultType.BAD_SESSION);

                        ErrorInfoHelper.setHttpStatusCode(ex, Integer.toString(request.getStatusCode()));
                        ErrorInfoHelper.setAdditionalErrorInfo(ex, response.additionalErrorInfo);
                        throw ex;


                    }

                    AppSDKException ex = new AppSDKException(ResultType.SERVER_ERROR);
                    ErrorInfoHelper.setHttpStatusCode(ex, Integer.toString(request.getStatusCode()));
                    ErrorInfoHelper.setAdditionalErrorInfo(ex, response.additionalErrorInfo);
                    throw ex;
                }

                if (response != null && (response.statusCode == null || response.statusCode.equals(RestResponse.SERVER_SUCCESS))) {
                    AppSDKException ex = new AppSDKException(ResultType.INVALID_SERVER_RESPONSE);
                    ErrorInfoHelper.setAdditionalErrorInfo(ex, response.additionalErrorInfo);
                    throw ex;
                }
            } else if (request.getStatusCode() >= 300 && request.getStatusCode() < 400) {
                // Redirect statuses are only logged and the body is handled like a success.
                Logger.w(TAG, "Redirection http status code " + request.getStatusCode() + " received");
            }

            //Copy some stuff from HttpClient to the common local client state
            params.setChannelBindings(request.getChannelBindings())
                    .setTlsCert(request.getTlsCert())
                    .setStateCookie(request.getHeader("Set-Cookie"));

            // Only these two operations read session data from the response, stored back into
            // params for the caller.
            if (operation == OperationType.FINISH_AUTH || operation == OperationType.FINISH_REG) {
                params.setSessionData(getSessionData(request, params.getSessionKeys(), operation));
            }

            try {
                if (responseString != null && !responseString.isEmpty())
                    return JsonParser.parseString(responseString).getAsJsonObject();
                else {
                    Logger.w(TAG, "Response is empty, returning empty object");
                    // An empty body is answered with the RestResponse built from it, serialised
                    // back to JSON.
                    return response.toJSON();
                }
            } catch (JsonParseException e) {
                throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE, e);
            }
        } catch (AppSDKException ex) {
            // Each AppSDKException raised above is tagged with the operation name before it
            // propagates.
            ErrorInfoHelper.setOperationType(ex, json.get("operation").getAsString());
            throw ex;
        }

    }

    protected HttpClient createRequest(String serverUrl, String msg, HashMap<String, String> extras, OperationType operation) {
        try {
            return HttpClient.createInstance(mContext)
                    .setUrl(serverUrl)
                    .addHeader("Content-Type", "application/json; charset=UTF-8")
                    .setMessage(msg);
        } catch (MalformedURLException e) {
            // A malformed URL is reported as FAILURE with the URL in the message.
            throw new AppSDKException(ResultType.FAILURE, "Malformed URL " + serverUrl, e);
        }
    }

    protected String sendRequest(HttpClient request) {
        try {
            return request.sendRequest().getResponse();
        } catch (IOException | CertificateEncodingException e) {
            // I/O and certificate encoding failures both become CONNECTION_ERROR.
            throw new AppSDKException(ResultType.CONNECTION_ERROR, e);
        }
    }

    protected SessionData getSessionData(HttpClient request, List<String> sessionKeys, OperationType op) {
        SessionData fsessionData;
        // Uses the response half of the operation's session-type pair.
        SessionType type = getSessionType(op).second;
        switch (type) {
            case JSON:
                RestResponse response = RestResponse.fromJSON(request.getResponse());
                // Only keys in sessionKeys that have values are kept, e.g. keys ["sid"] on {sid,
                // x} keep sid only. With no keys the whole map is taken.
                if (response.sessionData != null) {
                    if (sessionKeys != null && !sessionKeys.isEmpty()) {
                        fsessionData = new SessionData();

                        for (String key : sessionKeys) {
                            String value = response.sessionData.get(key);
                            if (value != null)
                                fsessionData.put(key, value);
                        }
                    } else {
                        fsessionData = response.sessionData;
                    }

                    break;
                }
                // no session data in the response: fall through to no session
            default:
                // HEADER, and JSON with no session data in the body, both end here with null.
                fsessionData = null;
                break;

            case COOKIE:
                // sessionKeys is passed to putCookies along with the cookies. A response with no
                // Set-Cookie header is INVALID_SERVER_RESPONSE carrying the HTTP status.
                List<String> sessions = request.getHeader("Set-Cookie");

                if (sessions != null) {
                    fsessionData = new SessionData();

                    fsessionData.putCookies(sessions, sessionKeys);
                } else {
                    AppSDKException ex = new AppSDKException(ResultType.INVALID_SERVER_RESPONSE);
                    ErrorInfoHelper.setOperationType(ex, op);
                    ErrorInfoHelper.setServerStatusCode(ex, Integer.toString(request.getStatusCode()));
                    throw ex;
                }
                break;
        }

        return fsessionData;
    }

    protected Pair<SessionType, SessionType> getSessionType(OperationType op) {
        if (mSessionMap.containsKey(op.name())) {
            return mSessionMap.get(op.name());
        } else {
            return mSessionMap.get("default");
        }
    }

    /**
     * Rebuilds the body through RestRequest so that "options" parsed from extras and, for JSON
     * sessions, the stored session map can be added. A malformed options string gives FAILURE.
     */
    private String buildRequestBody(JsonObject json, HashMap<String, String> extras, SessionType requestSessionType) {
        RestRequest request = new Gson().fromJson(json, RestRequest.class);

        JsonObject options = null;
        if (extras != null && !extras.isEmpty()) {
            String str = extras.get("options");

            if (str != null) {
                try {
                    options = JsonParser.parseString(str).getAsJsonObject();
                } catch (JsonParseException e) {
                    throw new AppSDKException(ResultType.FAILURE, "Failed to parse extraOptions ", e);
                }
            }
        }

        if (options != null) {
            request.setOptionsData(options);
        }

        // requestSessionType is JSON only when mSessionData is non-empty, so mSessionData is
        // non-null here.
        if (requestSessionType == SessionType.JSON) {

            request.sessionData = mSessionData.getMap();
        }

        return request.toJSON().toString();
    }

    protected void setSessionData(SessionData sessionData) {
        this.mSessionData = sessionData;
    }
}
