/*
 * Builds and sends one HTTP or HTTPS request per sendRequest call, using state set beforehand by
 * chained setters: URL, method, headers, cookies, body, timeouts, redirect flag and TLS protocols.
 * The outcome is stored in fields that the getters read afterwards: the status, the body text and
 * the response headers. Instances from createInstance(Context) go through a static, replaceable
 * Factory and get the configured request timeout for both connecting and reading. setUrl must be
 * called before sendRequest. After an HTTPS exchange, the server's certificate is stored in the
 * channel-bindings map.
 */
package com.dorrotro.android.client.utils;

import android.content.Context;
import android.util.Base64;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {

    /**
     * Status code of the last sendRequest; stays 0 until a response has been read.
     */
    protected int mStatus;
    /**
     * Body of the last 200, 400, 401 or 500 response with line breaks dropped; any other status
     * resets it to "".
     */
    protected String mResponse = "";
    /**
     * Request body; it is written only when non-empty and the method is not GET.
     */
    protected String mMessage;
    protected URL mURL;
    /**
     * Null keeps the platform's default socket factory.
     */
    protected SSLSocketFactory mSocketFactory;
    protected Map<String, String> mHeaders;
    protected HttpMethod mHttpMethod = HttpMethod.POST;
    protected boolean mFollowRedirects = true;
    protected Map<String, List<String>> mResponseHeaders;
    /**
     * Null until createChannelBindings or setTlsCert runs.
     */
    protected Map<String, String> mChannelBindings = null;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection takes them; 0 means no timeout.
     */
    protected int defaultConnectionTimeout;
    protected int defaultSocketTimeout;
    protected static final String serverEndPoint = "serverEndPoint";
    protected static final String tlsServerCertificate = "tlsServerCertificate";
    protected static final String cid_pubkey = "cid_pubkey";
    protected static final String tlsUnique = "tlsUnique";

    public enum HttpMethod {
        GET,
        POST
    }

    /**
     * Shared by every createInstance call; setFactory swaps it, and both methods are static
     * synchronized, so they lock the same class object.
     */
    private static Factory factory = new Factory();

    public static class Factory {
        public HttpClient createInstance() {
            return new HttpClient();
        }
    }

    private void logRequest(HttpURLConnection connection) {
        Logger.d("HttpClient", "The request headers: " + connection.getRequestMethod() + " " + connection.getURL() + " " + connection.getRequestProperties());
        if (mMessage != null) {
            Logger.d("HttpClient", "The request message: " + mMessage);
        }
    }

    private void logResponse(HttpURLConnection conn) {
        Logger.d("HttpClient", "The response headers: " + conn.getHeaderFields());
        if (mResponse != null) {
            Logger.d("HttpClient", "The response message: " + mResponse);
        }
    }

    public static synchronized HttpClient createInstance(Context context) {
        HttpClient retVal = factory.createInstance();
        int timeout = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.requestTimeout).getAsInt();
        retVal.setTimeout(timeout, timeout);
        return retVal;
    }

    public static synchronized void setFactory(Factory factory) {
        HttpClient.factory = factory;
    }

    /**
     * Each call builds a new map with all four keys set to null, which discards any values stored
     * earlier.
     */
    public Map<String, String> createChannelBindings() {
        mChannelBindings = new HashMap<>();
        mChannelBindings.put(serverEndPoint,null);
        mChannelBindings.put(tlsServerCertificate,null);
        mChannelBindings.put(cid_pubkey, null);
        mChannelBindings.put(tlsUnique, null);
        return mChannelBindings;
    }

    public String getTlsCert() {
        return mChannelBindings == null ? null : mChannelBindings.get(tlsServerCertificate);
    }

    /**
     * A null array keeps whatever socket factory is already set.
     */
    public HttpClient setAllowedSSLProtocols(String[] protocols) {
        if (protocols != null) {
            mSocketFactory = new TlsSocketFactory(protocols);
        }
        return this;
    }

    /**
     * Replaces any existing Cookie header, whereas addCookies prepends to it.
     */
    public HttpClient setCookies(String cookies) {
        return addHeader("Cookie", cookies);
    }

    public HttpClient sendRequest() throws IOException, CertificateEncodingException {
        HttpURLConnection conn = null;
        try {
            URLConnection urlConnection = mURL.openConnection();
            Callback.openConnection(urlConnection);
            conn = (HttpURLConnection) urlConnection;
            // The custom TLS factory applies only to HTTPS connections; plain HTTP ignores it.
            if (conn instanceof HttpsURLConnection && mSocketFactory != null) {
                ((HttpsURLConnection)conn).setSSLSocketFactory(mSocketFactory);
            }
            conn.setDoInput(true);
            conn.setConnectTimeout(defaultConnectionTimeout);
            conn.setReadTimeout(defaultSocketTimeout);
            conn.setRequestMethod(mHttpMethod.name());
            conn.setInstanceFollowRedirects(mFollowRedirects);

            if (mHeaders != null) {
            for (String key : mHeaders.keySet()) {
                conn.setRequestProperty(key, mHeaders.get(key));
            }
            }

            logRequest(conn);

            // Setting doOutput is only needed when a body is sent, so a GET or an empty message
            // never opens an output stream.
            if (mMessage != null && mMessage.length() > 0 && mHttpMethod != HttpMethod.GET) {
                conn.setDoOutput(true);
                DataOutputStream os = new DataOutputStream(Callback.getOutputStream(conn));
                os.write(mMessage.getBytes());
                os.flush();
                os.close();
            }
            mStatus = Callback.getResponseCode(conn);
            mResponseHeaders = conn.getHeaderFields();
            // Only these four statuses have their body read. For example, a 404 is logged as an
            // error and leaves mResponse as "".
            if (mStatus == HttpURLConnection.HTTP_OK || mStatus == HttpURLConnection.HTTP_BAD_REQUEST ||
                    mStatus == HttpURLConnection.HTTP_INTERNAL_ERROR || mStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {

                BufferedReader in = null;
                if (mStatus == HttpURLConnection.HTTP_OK) {
                    in = new BufferedReader(new InputStreamReader(Callback.getInputStream(conn), Charsets.utf8Charset));
                } else {
                    // getErrorStream can return null when the server sent no error body; the empty
                    // fallback stream then yields a response of "".
                    InputStream err = conn.getErrorStream();
                    in = new BufferedReader(new InputStreamReader(err != null ? err : new ByteArrayInputStream(new byte[0]), Charsets.utf8Charset));
                }

                String sline;
                StringBuilder response = new StringBuilder();
                // readLine strips line terminators, so a body of "a\nb" is stored as "ab".
                while ((sline = in.readLine())!= null) {
                    response.append(sline);
                }
                in.close();
                mResponse = response.toString();
            } else {
                Logger.e("HttpClient", "HTTPs request failed with error code: " + mStatus + " : " + mURL.toString());
                mResponse = "";
            }
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection sslConn = (HttpsURLConnection) conn;
                // Element 0 of the peer chain is the server's own certificate. Android's Base64
                // wraps long output with newlines unless NO_WRAP is given, so replaceAll strips
                // them to keep a single-line value. setTlsCert resets the other binding entries to
                // null.
                setTlsCert(Base64.encodeToString(sslConn.getServerCertificates()[0].getEncoded(), Base64.URL_SAFE).replaceAll("\\r\\n|\\n\\r|\\n|\\r",""));
            }
            logResponse(conn);

        } finally {
            // Runs even when an exception escapes; in that case the status and response fields may
            // still hold values from an earlier request.
            if (conn != null){
                conn.disconnect();
            }
        }
        return this;
    }

    /**
     * Goes through createChannelBindings, so storing the certificate also clears the other three
     * bindings.
     */
    public void setTlsCert(String cert) {
        createChannelBindings().put(tlsServerCertificate, cert);
    }

    public HttpClient setUrl(String urlString) throws MalformedURLException {
        mURL = new URL(urlString);
        return this;
    }
    /**
     * New cookies go in front of existing ones; with "a=1" already set, addCookies("b=2") gives
     * "b=2;a=1".
     */
    public HttpClient addCookies(String cookies) {
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        } else if (mHeaders.containsKey("Cookie")) {
            cookies += ";" + mHeaders.get("Cookie");
        }
        mHeaders.put("Cookie", cookies);
        return this;
    }

    public HttpClient addHeader(String header, String value) {
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        mHeaders.put(header, value);
        return this;
    }

    /**
     * Returns null if no request has run, the key is absent, or the index is past the end; index
     * must be non-negative.
     */
    public String getHeader(String key, int index) {
        if (mResponseHeaders != null) {
            List<String> vals = mResponseHeaders.get(key);
            if (vals != null){
                if (vals.size() > index) {
                    return vals.get(index);
                }
            }
        }
        return null;
    }

    /**
     * Returns the list straight from the connection's header map, or null if the key is absent or
     * no request has been sent.
     */
    public List<String> getHeader(String key) {
        if (mResponseHeaders != null) {
            return mResponseHeaders.get(key);
        }
        return null;
    }

    public Map<String, String> getChannelBindings() {
        return mChannelBindings;
    }

    public String getResponse() {
        return mResponse;
    }

    public int getStatusCode() {
        return mStatus;
    }

    public HttpClient setFollowRedirects(boolean redirect) {
        mFollowRedirects = redirect;
        return this;
    }

    public HttpClient setMessage(String msg) {
        mMessage = msg;
        return this;
    }

    public HttpClient setMethod(HttpMethod method) {
        mHttpMethod = method;
        return this;
    }

    /**
     * Values are applied to the connection only when sendRequest runs, so they can be set in any
     * order before it.
     */
    public HttpClient setTimeout(int connectionTimeOut, int socketTimeOut){
        defaultConnectionTimeout = connectionTimeOut;
        defaultSocketTimeout = socketTimeOut;
        return this;
    }
}
