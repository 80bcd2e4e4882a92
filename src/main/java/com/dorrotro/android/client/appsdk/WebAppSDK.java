/*
 * Bridges JavaScript in a WebView to two native SDK interfaces: init registers this object under
 * the name NNLAppSdk, and the page then calls its annotated methods. Each page load records the
 * page URL as the origin and injects a bundled raw script. initOperation and both process
 * overloads check that an activity or activity proxy was supplied. They then hand their arguments
 * to an AsyncTask, which parses the JSON, adds origin and caller, and calls the SDK off the main
 * thread. When the SDK returns, the task loads a javascript: URL that calls the named page
 * function with the result. An init overload must run before onPageFinished or any bridge call,
 * because it creates the request parameters they read.
 */
package com.dorrotro.android.client.appsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dorrotro.android.client.appsdk.common.WebRequestParams;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.JsonObjectAdapter;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

public class WebAppSDK {

    /**
     * Holds the origin taken from the most recent finished page load; each call to init(WebView)
     * replaces it with a new instance, dropping any earlier origin.
     */
    private WebRequestParams requestParams = null;
    private Activity activity = null;
    /**
     * When set, the async tasks pass this to the SDK instead of activity, even if activity is also
     * set.
     */
    private ActivityProxy activityProxy=null;
    /**
     * Application context taken from the activity or proxy; stays null if only init(WebView) was
     * called.
     */
    private Context context = null;
    private final AppSDK2 appSDK2;
    private final IAppSDK appSDK;
    private WebView  webView;
    /**
     * Cached text of the injectedappsdk raw resource; while it is null the resource is read again
     * on each page load.
     */
    private String injectedScript;

    public WebAppSDK(IAppSDK appSDK, AppSDK2 appSDK2) {
        this.appSDK = appSDK;
        this.appSDK2 = appSDK2;
    }

    /** Returns message for FIDO result code
     *
     * @param resultCodeNumber		Code for which message should be returned
     * @return						Message for code
     */
    @JavascriptInterface
    public String getResultType(int resultCodeNumber) {
        // Values that match no ordinal fall back to FAILURE, so -1 or a number past the last
        // constant yields the FAILURE message.
        ResultType result = ResultType.FAILURE;
        for (ResultType code: ResultType.values())
            if (code.ordinal() == resultCodeNumber)
                result = code;

        return result.getMessage(this.context);
    }

    /**
     * Depends on requestParams, so an init overload must have run first; later bridge calls use
     * the URL stored here as their origin.
     */
    public void onPageFinished(WebView view, String url) {
        // This flag will be used when software does not provide origin value (null value passed)
        requestParams.setOrigin(url);

        if (injectedScript == null) {
            injectedScript = WebRequestParams.readRawFile(context, "injectedappsdk");
        }
        // If the injectedappsdk raw resource is found, it is injected into the web page.
        if (injectedScript != null) {
            Logger.i("WebAppSDK", "onPageFinished (" + url + "): Inject injectedappsdk.js");
            // The empty callback discards whatever value the injected script evaluates to.
            view.evaluateJavascript(injectedScript, value -> {});
        }
    }

    /**
     * To delete cookie from web view
     */
    @JavascriptInterface
    public void deleteSession() {
        // API level 22 and above uses removeAllCookies, whose null callback means the caller is
        // not told when removal finishes; older levels use the older synchronous call.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }

    /** Initialize the AppSDK
     *
     * @param activity		Android activity
     * @param webView WebView
     */
    @Deprecated
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void init(Activity activity, WebView webView) {
        // Only the activity is checked here; the WebView is used directly in init(WebView).
        if (activity == null) {
            throw new IllegalArgumentException();
        }

        this.activity = activity;
        this.context = activity.getApplicationContext();

        init(webView);
    }

    /**
     *
     * @param operation   Name of an AppSDK2.Operation value
     * @param jsInData jsonized RPData object
     * @param callback JS function to obtain call result
     */
    @JavascriptInterface
    public void initOperation(String operation, String jsInData,  String callback) {
        // Fails when neither init(Activity, WebView) nor init(ActivityProxy, WebView) has run;
        // init(WebView) alone sets neither field.
        if ((this.activity == null) && (this.activityProxy == null)) {
            throw (new IllegalArgumentException("Init not called"));
        }

        (new initOperationAsync()).execute(new Object[]{operation, jsInData, callback});
    }

    /** Process call from java script
     *
     * @param fidoRqIn		 Jsonized FidoIn object
     * @param jsFunctionName JS function to obtain call result
     */
    @JavascriptInterface
    public void process(String fidoRqIn, String jsFunctionName) {
        // The argument order in the array below must match the indexes read in
        // processAsync.doInBackground.
        if ((this.activity == null) && (this.activityProxy == null)) {
            throw (new IllegalArgumentException("Init not called"));
        }

        (new processAsync()).execute(new Object[]{fidoRqIn, jsFunctionName });
    }

    /**
     *
     * @param jsRpData jsonized RPData object
     * @param jsExtra  extra data passed to AppSDK2.process
     * @param jsFunctionName JS function to obtain call result
     */
    @JavascriptInterface
    public void process(String jsRpData, String jsExtra,  String jsFunctionName) {
        // Arguments are passed to processV2Async as rpData, extra, callback, in the index order it
        // reads.
        if ((this.activity == null) && (this.activityProxy == null)) {
            throw (new IllegalArgumentException("Init not called"));
        }

        (new processV2Async()).execute(new Object[]{jsRpData, jsExtra, jsFunctionName});

    }

    /** Initialize the AppSDK
     *
     * @param activityProxy		Activity Proxy
     * @param webView WebView
     */
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void init(ActivityProxy activityProxy, WebView webView) {
        if (activityProxy == null) {
            throw new IllegalArgumentException();
        }
        this.activityProxy=activityProxy;
        // The context from the proxy is later passed to IAppSDK.init and used for result messages
        // and the raw script lookup.
        this.context = activityProxy.getApplicationContext();

        // set WebView
        init(webView);
    }

    /** Initialize the AppSDK
     *
     * @param webView	Web view
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void init(WebView webView) {
        // A new WebRequestParams is created on every call, so the origin is empty until the next
        // page finishes loading.
        this.requestParams = new WebRequestParams();
        this.webView = webView;

        this.webView.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach the @JavascriptInterface methods of this object through the global
        // name NNLAppSdk.
        this.webView.addJavascriptInterface(this, "NNLAppSdk");

        this.webView.getSettings().setDomStorageEnabled(true);

        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        CookieManager _webCookieManager = CookieManager.getInstance();
        _webCookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it uses the view passed to this
        // call.
        _webCookieManager.setAcceptThirdPartyCookies(webView, true);
        CookieManager.setAcceptFileSchemeCookies(true);
    }

    /**
     * Runs AppSDK2.process with RP data from the page and reports the status ordinal and message
     * back to a page callback.
     */
    private class processV2Async extends AsyncTask<Object, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute; each call creates a new task, so
         * values from different calls never mix.
         */
        private String jsFunctionName = null;

        @Override
        protected String doInBackground(Object... params) {
            if (appSDK2 == null) {
                // Returning null skips the SDK call; onPostExecute then receives null as the JSON
                // text.
                return null;
            }
            AppSDK2.RPData jsonInData;
            Gson gson = JsonObjectAdapter.GsonBuilder().create();
            String fidoRqIn, jsExtras;
            AppSDK2.ResponseData out;

            fidoRqIn = (String) params[0];
            jsExtras = (String) params[1];
            jsFunctionName = (String) params[2];

            jsonInData = gson.fromJson(fidoRqIn, AppSDK2.RPData.class);
            // Any origin sent in the page's JSON is always replaced by the URL of the loaded page.
            jsonInData.origin = requestParams.getOrigin();

            if (activityProxy != null) {
                jsonInData.setCallerActivityProxy(activityProxy);
            } else {
                jsonInData.setCallerActivity(activity);
            }
            // The response is serialized to JSON here and parsed again in onPostExecute on the
            // main thread.
            out = appSDK2.process(jsonInData, jsExtras);
            String appsdkOut = gson.toJson(out);

            return appsdkOut;
        }

        @Override
        protected void onPostExecute(String out){
            if (jsFunctionName != null) {
                AppSDK2.ResponseData responseData = JsonObjectAdapter.GsonBuilder().create().
                        fromJson(out, AppSDK2.ResponseData.class);
                // Escape order matters: doubling backslashes before escaping quotes keeps the
                // added quote escapes from being doubled, so a'b\c becomes a\'b\\c.
                if (responseData.message != null) {
                    // Escape the message so it stays inside the JS string literal
                    responseData.message = responseData.message.replace("\n","")
                            .replace("\\", "\\\\").replace("'", "\\'");
                }
                else
                    responseData.message = "";
                // With status ordinal 2 and message "ok", this builds javascript:cb(2,'ok') for a
                // callback named cb.
                String code = "javascript:" +
                        jsFunctionName + "(" + responseData.status.ordinal() + ",'" +
                        responseData.message + "')";

                webView.loadUrl(code);
            }
            super.onPostExecute(out);
        }
    }

    /**
     * Runs IAppSDK.process with a FidoIn request and reports the status and response string to a
     * page callback.
     */
    private class processAsync extends AsyncTask<Object, Void, FidoOut> {

        private String jsFunctionName = null;


        @Override
        protected FidoOut doInBackground(Object... params)
        {
            FidoIn fidoInObj;
            Gson gson = JsonObjectAdapter.GsonBuilder().create();
            String fidoRqIn;
            FidoOut out;

            fidoRqIn = (String)params[0];
            jsFunctionName = (String)params[1];

            fidoInObj = gson.fromJson(fidoRqIn, FidoIn.class);

            fidoInObj.origin = requestParams.getOrigin();

            // Supplies the four channel binding keys, each mapped to null, when the request
            // carries no bindings.
            if (fidoInObj.channelBindings == null) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("serverEndPoint", null);
                hashMap.put("tlsServerCertificate", null);
                hashMap.put("cid_pubkey", null);
                hashMap.put("tlsUnique", null);
                fidoInObj.channelBindings = hashMap;
            }
            // IAppSDK.init runs on every call; ALREADY_INITIALIZED is accepted below as success.
            ResultType initResultCode = appSDK.init(context);
            if (activityProxy != null) {
                fidoInObj.setCallerActivityProxy(activityProxy);
            } else {
            	fidoInObj.setCallerActivity(activity);
            }
            // If SDK  initialized successfully
            if ((initResultCode == ResultType.SUCCESS) || (initResultCode == ResultType.ALREADY_INITIALIZED)) {
                out = appSDK.process(fidoInObj);
            } else {
                Logger.e("WebAppSDK", "Failed to initialize IAppSDK. Error " + initResultCode);
                out = new FidoOut();
                // Any other init result gives a FidoOut holding only the FAILURE status, so its
                // response is null.
                out.fidoStatus = ResultType.FAILURE;
            }
            return out;
        }

        @Override
        protected void onPostExecute(FidoOut out) {
            if (jsFunctionName != null)
            {
                // Both values go inside single quotes; a null response becomes the text null
                // through String.valueOf.
                String code = "javascript:" +
                        jsFunctionName + "(" + "'" + out.fidoStatus + "'" + "," + "'" +
                        String.valueOf(out.fidoResponse).replace("\\", "\\\\").replace("'", "\\'") + "'" + ")";
                // Every double quote in the whole URL, including the callback name, is escaped. A
                // response {"a":"b'c"} therefore ends up as {\"a\":\"b\'c\"}, which JavaScript
                // reads back as the original text.
                code = code.replace("\"", "\\\"");
                webView.loadUrl(code);
            }

            super.onPostExecute(out);
        }
    }

    /**
     * Starts an AppSDK2 operation named by the page and reports the status ordinal and message to
     * a page callback.
     */
    private class initOperationAsync extends AsyncTask<Object, Void, String> {

        private String jsFunctionName = null;

        @Override
        protected String doInBackground(Object... params) {
            if (appSDK2 == null) {
                return null;
            }
            AppSDK2.RPData jsonInData;
            AppSDK2.Operation operation;
            String out;
            String operationString, jsInData;

            operationString = (String)params[0];
            jsInData = (String)params[1];
            jsFunctionName = (String)params[2];
            // valueOf throws IllegalArgumentException when the name matches no Operation constant
            // exactly, case included.
            operation  = AppSDK2.Operation.valueOf(operationString);

            Gson gson = JsonObjectAdapter.GsonBuilder().create();

            jsonInData = gson.fromJson(jsInData, AppSDK2.RPData.class);
            // Unlike processV2Async, an origin given in the page's JSON is kept; the page URL is
            // only used when it is missing.
            if (jsonInData.origin == null) {
                jsonInData.origin = requestParams.getOrigin();
            }

            if (activityProxy != null) {
                jsonInData.setCallerActivityProxy(activityProxy);
            } else {
                jsonInData.setCallerActivity(activity);
            }
            AppSDK2.ResponseData responseData = appSDK2.initOperation(operation, jsonInData);
            out = gson.toJson(responseData);

            return out;
        }

        @Override
        protected void onPostExecute(String out) {
            if (jsFunctionName != null) {
                AppSDK2.ResponseData responseData = JsonObjectAdapter.GsonBuilder().create().
                        fromJson(out, AppSDK2.ResponseData.class);
                if (responseData.message != null) {
                    // Escape the message so it stays inside the JS string literal
                    responseData.message = responseData.message.replace("\n","")
                            .replace("\\", "\\\\").replace("'", "\\'");
                }
                else
                    responseData.message = "";
                // Builds the same callback form as processV2Async: the status ordinal, then the
                // escaped message in single quotes.
                String code = "javascript:" +
                        jsFunctionName + "(" + responseData.status.ordinal() + ",'" +
                        responseData.message + "')";

                webView.loadUrl(code);
            }
            super.onPostExecute(out);
        }
    }
}
