/*
 * Adapts the REST client for an OIDC/OAuth flow. For INIT_AUTH it builds a GET authorization URL
 * from the extras. For INIT_AUTH and FINISH_AUTH it reads the results from the redirect in the
 * Location header rather than from the body. createRequest stores the requested response types in
 * a field that getSessionData reads later, so the authorization request must be built before its
 * response is parsed. Session values given to setSessionData are copied into sessionHeaders and
 * sent as headers on later INIT_AUTH requests when the session type is HEADER.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.api.client.auth.oauth2.AuthorizationRequestUrl;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.OperationType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.HttpClient;
import com.dorrotro.android.client.utils.Logger;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OidcRestClient extends DefaultRestClient{


    /**
     * Response types of the last INIT_AUTH request; getSessionData uses them to choose where
     * results are read and which parameters must be present.
     */
    private List<String> responseTypes = null;
    /**
     * Used when extras carry no response_types; without code in the list, results are expected in
     * the URI fragment.
     */
    private static final String[] defaultResponseTypes = {"id_token", "token"};
    /**
     * Copy of the last non-empty session data, sent as headers on INIT_AUTH; stays null until
     * setSessionData receives data.
     */
    private Map<String, String> sessionHeaders;


    public OidcRestClient(Context context, HashMap<String, Pair<SessionType, SessionType>> sessionMap) {
        super();
        mContext = context;
        mSessionMap = sessionMap;
    }

    @Override
    public HttpClient createRequest(String url, String data, HashMap<String, String> params, OperationType operationType) {
        HttpClient request;
        // INIT_AUTH builds its own URL instead of using the parent's request, so nonce, client_id
        // and redirect_uri are required and each missing one fails with FAILURE before anything is
        // sent.
        if (operationType == OperationType.INIT_AUTH) {
            if (params == null){
                throw new AppSDKException(ResultType.FAILURE, "extras parameter not provided, OIDC requires some mandatory values in extras");
            }

            String nonce = params.get("nonce");
            if (nonce == null){
                throw new AppSDKException(ResultType.FAILURE, "nonce must be set for OIDC authentication");
            }

            String clientId = params.get("client_id");
            if (clientId == null){
                throw new AppSDKException(ResultType.FAILURE, "OAUTH/OIDC client ID not provided");
            }

            String redirectUri = params.get("redirect_uri");
            if (redirectUri == null){
                throw new AppSDKException(ResultType.FAILURE, "OIDC redirect uri not provided");
            }

            String keyword = "response_types";
            String responseTypes = params.get(keyword);
            if (responseTypes == null){
                this.responseTypes = Arrays.asList(defaultResponseTypes);
            } else {
                // The value is space-separated, e.g. "code" gives [code] and "id_token token"
                // gives [id_token, token].
                this.responseTypes = Arrays.asList(responseTypes.split(" "));
            }

            AuthorizationRequestUrl urlBuilder = new AuthorizationRequestUrl(url, clientId, this.responseTypes);
            urlBuilder.set("nonce", nonce);
            urlBuilder.setRedirectUri(redirectUri);

            keyword = "scope";
            String scope = params.get(keyword);
            // openid is always in the scope: null becomes "openid" and "profile email" becomes
            // "openid profile email"; a scope already containing the text openid anywhere is kept
            // as is.
            if (scope == null){
                scope = "openid";
            } else {
                if (!scope.contains("openid")) {
                    scope = "openid " + scope;
                }
            }
            urlBuilder.setScopes(Arrays.asList(scope.split(" ")));

            keyword = "state";
            String state = params.get(keyword);
            if (state != null){
                urlBuilder.setState(state);
            }

            // The data payload travels as a custom query parameter named nnlMessage on the
            // authorization URL.
            urlBuilder.set("nnlMessage", data);

            String resultUrl = urlBuilder.build();

            try {
                request = HttpClient.createInstance(mContext).setMethod(HttpClient.HttpMethod.GET).setUrl(resultUrl);
            } catch (MalformedURLException e) {
                throw new AppSDKException(ResultType.FAILURE, "Malformed URL " + resultUrl, e);
            }

            // Only the first element of the session type pair matters here; headers are added only
            // when it is HEADER and setSessionData has stored values.
            SessionType type = getSessionType(operationType).first;
            if (sessionHeaders != null && type.equals(SessionType.HEADER)){
                Iterator it = sessionHeaders.keySet().iterator();
                while (it.hasNext()){
                    String key = (String)it.next();
                    request.addHeader(key, sessionHeaders.get(key));
                }
            }
        } else {
            request = super.createRequest(url, data, params, operationType);
            SessionType type = getSessionType(operationType).first;
            // Other operations take the parent's request and add every current session value as a
            // header when the session type is HEADER.
            if (mSessionData != null && mSessionData.size() > 0 && type.equals(SessionType.HEADER)){
                Iterator it = mSessionData.getMap().keySet().iterator();
                while (it.hasNext()){
                    String key = (String)it.next();
                    request.addHeader(key, mSessionData.get(key));
                }
            }
            // Redirects are turned off for FINISH_AUTH so the Location header stays on the
            // response for getSessionData instead of being followed.
            if (operationType == OperationType.FINISH_AUTH){
                request.setFollowRedirects(false);
            }
        }

        return request;
    }

    @Override
    protected SessionData getSessionData(HttpClient request, List<String> keys, OperationType operationType){
        SessionData sessionData = new SessionData();
        // Both auth steps answer with a redirect; only the first Location header is read, and a
        // missing or empty one is a SERVER_ERROR.
        if (operationType == OperationType.INIT_AUTH || operationType == OperationType.FINISH_AUTH) {
            List<String> locations = request.getHeader("Location");
            if (locations == null || locations.isEmpty()){
                throw new AppSDKException(ResultType.SERVER_ERROR, "Malformed server response. \"Location\" is missing.");
            }

            String location = locations.get(0);

            if (location == null || location.isEmpty()){
                throw new AppSDKException(ResultType.SERVER_ERROR, "Malformed server response. redirect uri is null.");
            }

            Uri uri = Uri.parse(location);

            // Without code the values arrive in the fragment, e.g. cb#id_token=a&state=s; the
            // fragment is wrapped as a query so the same parameter lookups serve both shapes.
            if (!responseTypes.contains("code")) {
                if (uri.getEncodedFragment() == null) {
                    throw new AppSDKException(ResultType.SERVER_ERROR, "Malformed server response. Fragment is missing.");
                }

                uri = new Uri.Builder().encodedQuery(uri.getEncodedFragment()).build();
            }

            Set<String> keyset = uri.getQueryParameterNames();
            // An error parameter aborts: every parameter is logged, then SERVER_ERROR is thrown
            // with no message.
            if (keyset.contains("error")){
                Iterator it = keyset.iterator();
                while (it.hasNext()){
                    String key = (String)it.next();
                    Logger.e("OidcRestClient", "OAuth/OIDC " + key + ": " + uri.getQueryParameter(key));
                }
                Logger.e("OidcRestClient", "error code " + uri.getQueryParameter("error"));
                throw new AppSDKException(ResultType.SERVER_ERROR);
            }

            // Each requested response type needs its matching parameter; note that token is
            // checked as access_token.
            if (responseTypes.contains("id_token") && !keyset.contains("id_token")){
                throw new AppSDKException(ResultType.SERVER_ERROR, "Malformed server response. id_token is missing.");
            }

            if (responseTypes.contains("token") && !keyset.contains("access_token")){
                throw new AppSDKException(ResultType.SERVER_ERROR, "Malformed server response. access_token is missing.");
            }

            if (responseTypes.contains("code") && !keyset.contains("code")){
                throw new AppSDKException(ResultType.SERVER_ERROR, "Malformed server response. code is missing.");
            }

            Iterator it = keyset.iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                // A null or empty keys list keeps every parameter; otherwise only listed names are
                // copied, e.g. keys [id_token] with id_token and state returned stores only
                // id_token.
                if (keys != null && !keys.isEmpty() && !keys.contains(key)){
                    continue;
                }
                sessionData.put(key, uri.getQueryParameter(key));
            }
        } else {
            sessionData = super.getSessionData(request, keys, operationType);
        }

        return sessionData;
    }

    @Override
    public JsonObject sendRequest(JsonObject json, RestParams params) {
        JsonObject result = super.sendRequest(json, params);
        // When the parent result has both error and message, the message member replaces it;
        // getAsJsonObject throws if message is not a JSON object.
        if (result.has("error") && result.has("message")){
            result = result.get("message").getAsJsonObject();
        }
        return result;
    }

    @Override
    protected void setSessionData(SessionData sessionData) {
        // Null or empty data leaves the earlier sessionHeaders in place, though the parent is
        // still called; non-empty data replaces the map rather than merging into it.
        if (sessionData != null && sessionData.size() > 0){
            sessionHeaders = new HashMap<>();
            Iterator it = sessionData.getMap().keySet().iterator();
            while (it.hasNext()){
                String key = (String)it.next();
                sessionHeaders.put(key, sessionData.getMap().get(key));
            }
        }
        super.setSessionData(sessionData);
    }
}
