/*
 * Runs a FIDO registration on a background task and reports the outcome to the live data and an
 * optional listener. buildAuthenticatorFilter turns the chosen FidoMethod into one filter object.
 * buildExtensions places that filter into the caller's "extensions" JSON array and copies every
 * other extra parameter unchanged. doInBackground passes those parameters to appSdk.register and
 * may ask the user to name a security-key credential. Errors go through controller.reportError,
 * and the activity proxy is finished in the finally block. handleException wraps a
 * RuntimeException as a FAILURE and reports it the same way.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.IAppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.util.HashMap;
import java.util.Iterator;

public class AddFidoRegistrationTask extends BaseTask<ActivityProxy> {
    private final IAppSDKPlus appSdk;
    private final SessionData sessionData;
    private final FidoRegistrationController controller;
    private final IFidoRegistrationLiveData liveData;
    private final FidoMethod method;
    private final HashMap<String, String> extraParams;
    private final IFidoRegistrationListener listener;

    public AddFidoRegistrationTask(SessionData sessionData,
                                   IAppSDKPlus appSdk,
                                   FidoRegistrationController controller,
                                   IFidoRegistrationLiveData liveData,
                                   FidoMethod method,
                                   HashMap<String, String> extraParams,
                                   IFidoRegistrationListener listener) {
        this.appSdk = appSdk;
        this.sessionData = sessionData;
        this.controller = controller;
        this.liveData = liveData;
        this.method = method;
        // A null map is replaced with an empty one, so buildExtensions and the
        // "AskSecurityKeyCredentialName" lookup can read extraParams without null checks.
        this.extraParams = extraParams == null ? new HashMap<>() : extraParams;
        this.listener = listener;
    }

    /**
     * Create the Authenticator Chain Filter
     * @return Json Object with filter details
     */
    private JsonObject buildAuthenticatorFilter(){
        // One criteria array serves both branches below, so it holds every value either branch
        // adds.
        JsonArray fidoModalityCriteria = new JsonArray();
        JsonObject filterChainData = new JsonObject();
        JsonObject authenticatorFilterChain = new JsonObject();

        // With an AAID the filter gets {"criteria":[aaid]} and the AuthenticatorFilterChain id.
        if(method.mAaid!=null) {
            fidoModalityCriteria.add(method.mAaid);
            filterChainData.add("criteria", fidoModalityCriteria);
            authenticatorFilterChain.addProperty("id", "dorrotro.AuthenticatorFilterChain");
        }
        // For FIDO2 methods the attachment is appended to the same array and stored under
        // "authenticatorAttachment". The id is then overwritten with the webauthn filter id.
        if(method.isFido2()){
            fidoModalityCriteria.add(method.mAuthenticatorAttachment);
            filterChainData.add("authenticatorAttachment", fidoModalityCriteria);
            authenticatorFilterChain.addProperty("id","dorrotro.webauthnAuthenticatorFilter");
        }
        // "data" is the serialized JSON text, not a nested object. If neither branch ran, the
        // result has no "id" and its data is "{}".
        authenticatorFilterChain.addProperty("data", filterChainData.toString());
        authenticatorFilterChain.addProperty("fail_if_unknown", false);
        return authenticatorFilterChain;
    }

    /**
     * Add the Authenticator Chain Filter to extensions. If extensions already exist return them and add filter
     * @return HashMap of all extensions
     */
    private  HashMap<String,String> buildExtensions() {
        JsonArray extensions = new JsonArray();
        HashMap<String,String> params = new HashMap<>();
        // With no extra parameters the result is only {"extensions": "[<filter>]"}.
        if (extraParams.size() == 0){
            extensions.add( buildAuthenticatorFilter());
            params.put("extensions",extensions.toString());
        }
        else {
            boolean isFilterExists = false;
            // Every key except "extensions" is copied as is. "extensions" is parsed, rebuilt and
            // re-serialized.
            for (String name: extraParams.keySet()){
                if(name.equals("extensions") ){
                    String extensionValue = extraParams.get("extensions");
                    if(extensionValue != null){
                        // The value must parse to a JSON array. Any other JSON makes the cast
                        // throw a ClassCastException, which is a RuntimeException.
                        JsonArray extensionsArr = (JsonArray) JsonParser.parseString(extensionValue);
                        for (int i = 0; i < extensionsArr.size(); i++) {
                            // Each entry must be an object with an "id" string.
                            String extensionId = extensionsArr.get(i).getAsJsonObject().get("id").getAsString();
                            if (extensionId != null && extensionId.equals("dorrotro.AuthenticatorFilterChain")) {
                                // A matching entry is replaced in place, so it keeps its position.
                                // Every other entry is copied in its original order.
                                extensionsArr.set(i, buildAuthenticatorFilter());
                                isFilterExists = true;
                            }
                            extensions.add(extensionsArr.get(i));
                        }
                        // No entry matched, so the filter is appended at the end.
                        if(!isFilterExists) {
                            extensions.add(buildAuthenticatorFilter());
                            isFilterExists= true;
                        }
                    }
                    // If the value was null, this writes "[]", and the check below then overwrites
                    // it with the filter.
                    params.put(name,extensions.toString());
                }else {
                    params.put(name, extraParams.get(name));
                }
            }
            // This covers extra parameters with no "extensions" key, or with a null value.
            // Example: {"a":"1"} gives {"a":"1","extensions":"[<filter>]"}.
            if(!isFilterExists){
                extensions.add(buildAuthenticatorFilter());
                params.put("extensions",extensions.toString());
            }
        }
        return params;
    }


    @Override
    protected void doInBackground(ActivityProxy... activityProxies) {
        ActivityProxy activityProxy = activityProxies[0];

        try {
            // A proxy with no activity becomes a FAILURE, which the catch below reports.
            if (activityProxies.length == 0 || !activityProxy.hasActivity()) {
                throw new AppSDKException(ResultType.FAILURE, "Activity does not provided");
            }
            AuthenticationData authenticationData = appSdk.register(activityProxy, sessionData, buildExtensions());
            // The naming prompt runs only for non-platform authenticators, and only when the
            // caller set the string "true".
            if (!authenticationData.isPlatformAuthenticator && "true".equals(extraParams.get("AskSecurityKeyCredentialName"))) {
                JsonArray authenticatorsResult = authenticationData.additionalInfo.get("authenticatorsResult").getAsJsonArray();
                Iterator<JsonElement> authenticatorIterator = authenticatorsResult.iterator();
                String credentialId = null;
                // Only the first authenticatorsResult entry's handle is used. An empty array
                // leaves credentialId null.
                if (authenticatorIterator.hasNext()) {
                    JsonObject authenticator = authenticatorIterator.next().getAsJsonObject();
                    credentialId = authenticator.get("handle").getAsString();
                }
                // The dialog title comes from UiConfig and falls back to the bundled string
                // resource.
                liveData.askCredentialName(credentialId,
                        UiConfig.getText(activityProxy.getApplicationContext(), UIConfigTags.LEVELS_FIDO_VIEW, "register_security_key_title", R.string.nnl_register_security_key_title));
            }
            // Success is reported after the naming request is posted. The listener gets the full
            // AuthenticationData.
            liveData.onOperationCompleted(ResultType.SUCCESS, null);
            if (listener != null) {
                listener.onRegisterCompleted(authenticationData);
            }

        } catch (AppSDKException e) {
            // The controller receives the activity proxy and live data so it can show the error.
            // The listener receives only the result type.
            controller.reportError(activityProxy, liveData, e);
            if (listener != null) {
                listener.onRegisterFailed(e.getResultType());
            }
        } finally {
            // Runs on both paths, so the proxy is finished whether registration succeeded or
            // failed.
            activityProxy.finish();
        }
    }

    @Override
    protected void handleException(RuntimeException e, ActivityProxy... activityProxies) {
        AppSDKException sdkException;
        ActivityProxy activityProxy = activityProxies[0];

        // Every runtime failure is wrapped as FAILURE, so the listener always gets
        // ResultType.FAILURE here.
        sdkException = new AppSDKException(ResultType.FAILURE, e);
        controller.reportError(activityProxy, liveData, sdkException);
        if (listener != null) {
            listener.onRegisterFailed(ResultType.FAILURE);
        }
    }
}
