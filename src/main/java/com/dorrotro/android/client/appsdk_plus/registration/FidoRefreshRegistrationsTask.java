/*
 * Loads the FIDO methods the user can register or remove and publishes them through
 * liveData.setMethods. doInBackground calls checkRegPossible and turns additionalInfo into a Gson
 * tree. parseMethods then builds a FidoMethod from each "authenticators" entry. On an
 * AppSDKException the exception's additional data is parsed the same way and sent with the error
 * type and message. handleException only logs, so a runtime failure publishes nothing.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.IAppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.UserDataCache;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FidoRefreshRegistrationsTask extends BaseTask<ActivityProxy> {
    private final IAppSDKPlus appSdk;
    private final SessionData sessionData;
    private final IFidoRegistrationLiveData liveData;
    private final HashMap<String, String> extras;

    public FidoRefreshRegistrationsTask(SessionData sessionData,
                                        IAppSDKPlus appSdk,
                                        IFidoRegistrationLiveData liveData,
                                        HashMap<String, String> extras) {
        this.appSdk = appSdk;
        this.sessionData = sessionData;
        this.liveData = liveData;
        // A null extras map becomes an empty one before it is passed to checkRegPossible.
        this.extras = extras == null ? new HashMap<>() : extras;
    }

    /**
     * Returns null when there is no "authenticators" key. FidoRegisterFragment shows a "no FIDO
     * methods" message for null, but a generic register button for an empty list.
     */
    private List<FidoMethod> parseMethods(Context context, JsonObject authenticators){
        if (authenticators.has("authenticators")) {
            JsonArray array = authenticators.getAsJsonArray("authenticators");
            ArrayList<FidoMethod> methodsList = new ArrayList<>();
            for (JsonElement elem : array) {
                FidoMethod method = new FidoMethod();
                // An entry with "authenticatorAttachment" is built as a FIDO2 method from its
                // "description". Any other entry must carry "title", "aaid", "icon" and
                // "isAllowed", or the get calls fail.
                if (elem.getAsJsonObject().has("authenticatorAttachment")) {
                    method.mTitle = elem.getAsJsonObject().get("description").getAsString();
                    method.mAuthenticatorAttachment = elem.getAsJsonObject().get("authenticatorAttachment").getAsString();
                    // A FIDO2 method can be registered unless the cache check below finds a
                    // platform credential.
                    method.mIsRegPossible = true;
                    // Only platform attachment is checked against the active user's cached FIDO2
                    // credentials. The first cached credential with platform attachment supplies
                    // mFido2CredentialId and clears mIsRegPossible. Example: a cached {platform,
                    // handle "h1"} gives a platform method with id "h1" that shows as registered.
                    if (method.mAuthenticatorAttachment.equals("platform")) {
                        for (UserDataCache.Fido2Credential credential : UserDataCache.getInstance(context)
                                .getUserData(AppSDKPlus.getActiveUser()).fido2CredentialIds) {
                            if (credential.authenticatorAttachment.equals("platform")) {
                                method.mFido2CredentialId = credential.handle;
                                method.mIsRegPossible = false;
                                break;
                            }
                        }
                    }
                }
                else {
                    method.mTitle = elem.getAsJsonObject().get("title").getAsString();
                    method.mAaid = elem.getAsJsonObject().get("aaid").getAsString();
                    method.mIcon = elem.getAsJsonObject().get("icon").getAsString();
                    // mIsRegPossible false makes the fragment show this method's switch as on,
                    // that is registered.
                    method.mIsRegPossible = elem.getAsJsonObject().get("isAllowed").getAsBoolean();
                }
                methodsList.add(method);
            }
            return methodsList;
        }
        return null;
    }

    @Override
    protected void doInBackground(ActivityProxy... activities) {
        ActivityProxy activityProxy = activities[0];
        try {
            AuthenticationData authenticationData = appSdk.checkRegPossible(activityProxy, sessionData, extras);
            if(authenticationData!=null && authenticationData.additionalInfo!=null) {
                // additionalInfo is serialized into a Gson tree and must be a JSON object for
                // getAsJsonObject to work.
                JsonElement jsonElement = new Gson().toJsonTree(authenticationData.additionalInfo);
                JsonObject authenticators = jsonElement.getAsJsonObject();
                List<FidoMethod> methodList = parseMethods(activityProxy.getApplicationContext(), authenticators);
                liveData.setMethods(methodList, ResultType.SUCCESS, null);
            }
            else {
                // Missing data still counts as SUCCESS, with an empty list, so the fragment shows
                // the generic register button.
                liveData.setMethods(new ArrayList<>(), ResultType.SUCCESS, null);
            }
        } catch (AppSDKException e) {
            JsonObject additionalData = e.getAdditionalData();
            if(additionalData!=null) {
                List<FidoMethod> methodList = parseMethods(activityProxy.getApplicationContext(), additionalData);
                // The error type and its localized message go out together with any methods the
                // error carried.
                liveData.setMethods(methodList, e.getResultType(), e.getResultType().getErrorMessage(activityProxy.getApplicationContext()));
            }
            else {
                // An error with no additional data is published as SUCCESS with an empty list.
                liveData.setMethods(new ArrayList<>(), ResultType.SUCCESS, null);
            }
        } finally {
            // Finishes the proxy on success and on error.
            activityProxy.finish();
        }
    }

    @Override
    protected void handleException(RuntimeException e, ActivityProxy... activityProxies) {
        // Runtime failures are only logged, and the live data keeps its previous methods.
        Logger.w("FidoRefreshRegistrationsTask", "Failed to get available Fido methods list", e);
    }
}
