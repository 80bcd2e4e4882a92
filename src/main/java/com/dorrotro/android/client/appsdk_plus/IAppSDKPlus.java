/*
 * Base class of the SDK's main API: subclasses supply the authentication, registration,
 * transaction and local-cleanup operations, and this class adds the overloads, server queries and
 * UI fragment factories around them. The constructor keeps the config, the application context and
 * one REST client, and every server call here uses that client with a RestRequest and RestParams
 * built from the config URLs, the caller's session data and the stored session keys. Deprecated
 * Activity overloads wrap the Activity in an ActivityProxy, run the proxy-based operation and
 * always finish the proxy afterwards. Overloads without extras pass null. Registration listing and
 * session requests also report results to the OperationResultListener singleton and may clear the
 * cached user data.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ErrorInfoHelper;
import com.dorrotro.android.client.appsdk.OperationType;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;
import com.dorrotro.android.client.appsdk.jsonapi.App;
import com.dorrotro.android.client.appsdk_plus.management.ManageRegistrationController;
import com.dorrotro.android.client.appsdk_plus.management.ManageUIFactory;
import com.dorrotro.android.client.appsdk_plus.pending_auth.PendingAuth;
import com.dorrotro.android.client.appsdk_plus.pending_auth.PendingAuthsController;
import com.dorrotro.android.client.appsdk_plus.pending_auth.PendingAuthsUIFactory;
import com.dorrotro.android.client.appsdk_plus.registration.FidoRegUIFactory;
import com.dorrotro.android.client.appsdk_plus.registration.FidoRegistrationController;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the main API class.
 */
public abstract class IAppSDKPlus {

    /**
     * For authentication operations using this key instructs to pop up the extension selection dialog.
     */
    public final static String EXTRA_KEY_AUTO_FIDO_AUTH = "autoFidoAuth";


    public final static String EXTRA_KEY_QUICK_ENABLE = "quickAuthEnable";    // (on/off/auto) qa switch
    public final static String EXTRA_KEY_QUICK_DATA = "quickAuthData";       // quick auth data to be passed to server when it is needed

    // option
    // Value example:  "{\"userMediation\":\"conditional\"}"
    public final static String EXTRA_KEY_OPTIONS = "options";               // json string with additional auth options

    // context data
    // Value example: "{OPERATION_BACKGROUND_OBFUSCATION_REQUIRED: true, OPERATION_BACKGROUND_BLUR_REQUIRED: false}"
    public final static String EXTRA_KEY_CONTEXT_DATA = "contextData";       // augmentation data
    public final static String EXTRA_KEY_QR_WEB_URL = "qrWebUrl";
    public final static String EXTRA_KEY_QR_SUPPORTED = "qrSupported";
    public final static String EXTRA_KEY_AUTO_REG = "autoReg";
    public final static String EXTRA_KEY_SUGGEST_REG_ENABLED = "suggestRegEnabled"; // (on/off) enable Suggest Reg
    public final static String EXTRA_KEY_NONCE = "nonce";
    public final static String EXTRA_KEY_CLIENT_ID = "client_id";
    public final static String EXTRA_KEY_REDIRECT_URL = "redirect_uri";
    public final static String EXTRA_KEY_SCOPE = "scope";
    public final static String EXTRA_KEY_STATE = "state";
    public final static String EXTRA_KEY_RESPONSE_TYPES = "response_types";
    public final static String EXTRA_KEY_RULE_SET_NAME = "ruleSetName"; // server rule set name
    public final static String EXTRA_KEY_SIGN_IN_QUICK_MODE = "signInQuickMode";

    public final static String EXTRA_KEY_SIGN_UP_EMAIL_ADDRESS = "emailAddress";    // (on/off) enable E-mail
    public final static String EXTRA_KEY_SIGN_UP_FIDO = "fido";     // select FIDO2 (value: FIDO2_ONLY, FIDO_ONLY)
    public final static String EXTRA_KEY_SIGN_UP_PHONE_NUMBER = "phoneNumber";
    public final static String EXTRA_KEY_SIGN_UP_FULL_NAME = "fullName";
    public final static String EXTRA_KEY_SIGN_UP_PHOTO_ID = "photoID";
    public final static String EXTRA_KEY_SIGN_UP_ENABLED = "enabled";

    public final static String EXTRA_KEY_ASK_CREDENTIAL_NAME = "AskSecurityKeyCredentialName";

    /**
     * Key whose value is compared against USER_MEDIATION_CONDITIONAL, the same name and value as
     * in the EXTRA_KEY_OPTIONS example.
     */
    public final static String EXTRA_KEY_USER_MEDIATION = "userMediation";
    public final static String USER_MEDIATION_CONDITIONAL = "conditional";

    public final static String EXTRA_KEY_USER_DISPLAY_NAME = "userDisplayName";
    public final static String EXTRA_KEY_USER_NAME = "userName";
    public final static String EXTRA_KEY_EXTENSIONS = "extensions";

    /**
     * The value is a JSON array string of identifiers. Its presence alone makes
     * isExcludedAuthenticator decode every listed authenticator handle, and each handle's second
     * element is compared with these strings.
     */
    public final static String EXTRA_KEY_EXCLUDE_AUTHENTICATORS = "excludeAuthenticators";
    public final static String EXTRAS_KEY_USE_SIGN_IN_WITH_MOBILE = "signInWithMobile";
    public final static String EXTRA_KEY_QR_TYPE = "qrType";
    /**
     * getPendingAuths turns device filtering on only for the exact string "true"; "TRUE", "yes" or
     * an absent key leave it off.
     */
    public final static String EXTRA_KEY_CURRENT_DEVICE_ONLY = "currentDeviceOnly";

    /**
     * If the key/value pair is present in extras, the operation will cancel Push on all devices.
     * (Same event will then be sent to mobile apps through FCM/APNS).
     * Expects "yes"/"no" values.
     */
    public final static String EXTRA_KEY_CANCEL_PENDING_AUTH = "cancelPendingAuth";

    /**
     * internal key for improving items
     */
    public final static String EXTRA_KEY_QUICK_AUTH_DATA_KEY_NAME = "quickAuthDataKeyName";


    /**
     * A key for passing the registration name
     */
    public final static String EXTRA_KEY_REGISTRATION_NAME = "registrationName";

    /**
     * A key for passing the policy name
     */
    public final static String EXTRA_KEY_OPTION_POLICY_NAME = "policyName";


    /**
     * Centralized server implemented Opaque Reference ID
     */
    public final static String EXTRA_KEY_OOBREFID = "oobRefId";


    /**
     * A key for passing correlationId header param to the server
     */
    public final static String EXTRA_KEY_CORRELATION_ID = "correlationId";

    /**
     * Shared by reference: setSendDiscoveryInfo changes this object itself, and the same object is
     * handed to the controllers behind the fragments built below.
     */
    protected final AppSdkPlusConfig mAppSdkPlusConfig;
    /**
     * Always the application context, never an Activity, so holding it does not keep a screen
     * alive; createActivityProxy falls back to it when no Activity is given.
     */
    protected final Context mContext;
    /**
     * Built once in the constructor and reused for every request this class sends.
     */
    protected final IRestClient mRestClient;
    public static final String QUICK_AUTH_FIDO2_DATA_KEY_NAME = "dataFido2";
    /**
     * Null until setSessionKeys is called. Whatever list is stored here is attached to every later
     * request, so it must be set before the calls that need it.
     */
    protected List<String> mSessionKeys = null;

    /**
     * Needs a non-null config and context. Calling getApplicationContext means an Activity passed
     * in here is not retained.
     */
    protected IAppSDKPlus(AppSdkPlusConfig appSdkPlusConfig, Context applicationContext) {
        mAppSdkPlusConfig = appSdkPlusConfig;
        mContext = applicationContext.getApplicationContext();
        // The client is configured only from restClientParams; the server URLs are supplied per
        // request through RestParams instead.
        mRestClient = RestClientFactory.getInstance().createRestClient(mContext, mAppSdkPlusConfig.restClientParams);
    }

    /**
     * Subclasses implement these proxy-based operations, and every Activity or short overload in
     * this class ends up calling one of them.
     */
    public abstract AuthenticationData authenticate(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras);

    public abstract void checkAuthPossible(ActivityProxy activityProxy, String userName, String extra);

    public abstract void checkAuthPossible(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras);

    public abstract AuthenticationData checkRegPossible(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras);

    public abstract void checkTransPossible(ActivityProxy activityProxy, SessionData sessionData, String data, HashMap<String, String> extras);

    public abstract void clearLocalRegistrations(ActivityProxy activityProxy, String userId, String handle);

    public abstract void deleteAllRegistrations(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras);

    public abstract void deleteRegistration(ActivityProxy activityProxy, SessionData sessionData, String handle, HashMap<String, String> extras);

    public abstract void hasPlatformAuthenticator(ActivityProxy activityProxy);

    public abstract AuthenticationData register(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras);

    public abstract AuthenticationData transact(ActivityProxy activityProxy, SessionData sessionData, String data, HashMap<String, String> extras);

    public abstract void updateRegistration(ActivityProxy activityProxy, SessionData sessionData, String handle, RegData regData, HashMap<String, String> extras);

    /**
     * Sends a session-level operation to the registration server with no correlation ID or extras,
     * and returns the raw response JSON as a string whatever its status code. As a side effect,
     * the local user state is treated as gone when the server reports the user missing, or when a
     * purge succeeds.
     */
    private String sendSessionRequest(SessionData sessionData, OperationType operation) {
        RestRequest req = new RestRequest().setOperation(operation);
        RestParams restParams = new RestParams().setServerUrl(mAppSdkPlusConfig.regServerURL).setSessionData(sessionData).setSessionKeys(mSessionKeys);
        JsonObject ret = mRestClient.sendRequest(req.toJSON(), restParams);

        RestResponse res = RestResponse.fromJSON(ret);
        // Worked cases: FETCH_USER_DATA answered with SERVER_SUCCESS does nothing extra;
        // FETCH_USER_DATA answered with SERVER_USER_NOT_FOUND clears the cache; PURGE_USER_DATA
        // answered with SERVER_SUCCESS clears it too.
        if (RestResponse.SERVER_USER_NOT_FOUND.equals(res.statusCode) || (RestResponse.SERVER_SUCCESS.equals(res.statusCode) && (operation == OperationType.PURGE_USER_DATA))) {
            // With no active user the cache step is skipped, but the DELETE_REG notification below
            // still fires.
            final String user = AppSDKPlus.getActiveUser();
            if (user != null) {
                // Clean cached user data
                UserDataCache.getInstance(mContext).setUserData(user, null);
            }

            // Listeners get an empty OperationData and null extras, so they learn only that
            // registrations were removed, not which ones.
            OperationResultListener ol = OperationResultListener.getInstance(mContext);
            ol.onComplete(OperationResultListener.ListenerOperationType.DELETE_REG, new IOperationResultListener.OperationData(), null);

        }

        return ret.toString();
    }

    @Deprecated
    public AuthenticationData authenticate(final Activity activity, final SessionData sessionData) {
        // Goes through the Activity three-argument overload, which does the proxy wrapping and
        // finishing.
        return authenticate(activity, sessionData, null);
    }

    @Deprecated
    public void checkAuthPossible(final Activity activity, SessionData sessionData) {
        checkAuthPossible(activity, sessionData, null);
    }

    @Deprecated
    public void checkRegPossible(final Activity activity, SessionData sessionData) {
        checkRegPossible(activity, sessionData, null);
    }

    @Deprecated
    public void checkTransPossible(final Activity activity, SessionData sessionData, String data) {
        checkTransPossible(activity, sessionData, data, null);
    }

    @Deprecated
    public void clearLocalRegistrations(final Activity activity, String userId) {
        clearLocalRegistrations(activity, userId, null);
    }

    @Deprecated
    public void deleteAllRegistrations(final Activity activity, SessionData sessionData,
                                       HashMap<String, String> extras) {
        // The proxy is finished in the finally block, so it is released even when the operation
        // throws.
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            deleteAllRegistrations(activityProxy, sessionData, extras);
        } finally {
            activityProxy.finish();
        }
    }

    @Deprecated
    public void deleteRegistration(final Activity activity, SessionData sessionData, String handle, HashMap<String, String> extras) {
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            deleteRegistration(activityProxy, sessionData, handle, extras);
        } finally {
            activityProxy.finish();
        }
    }

    @Deprecated
    public String fetchUserData(Activity activity, SessionData sessionData) {
        // The Activity is not needed for this server query and is dropped.
        return fetchUserData(sessionData);
    }

    /**
     * Uses the caller's correlationId when present and non-empty; otherwise each call produces a
     * fresh random UUID. For example, null extras or {"correlationId": ""} gives a new UUID, while
     * {"correlationId": "abc"} gives "abc".
     */
    protected String getCorrelationID(HashMap<String, String> extras) {
        return (extras != null && extras.containsKey(EXTRA_KEY_CORRELATION_ID) && !extras.get(EXTRA_KEY_CORRELATION_ID).isEmpty()) ?
                extras.get(EXTRA_KEY_CORRELATION_ID) :
                UUID.randomUUID().toString();
    }

    /**
     * List of pending auth
     *
     * @param sessionData sessionData from the Bundle
     * @param extras extras from the Bundle
     * @return List of pending auths
     */
    public List<PendingAuth> getPendingAuths(SessionData sessionData, HashMap<String, String> extras) {
        // Pending out-of-band authentications are listed from the authentication server, not the
        // registration server used for the other listing calls.
        RestRequest request = (new RestRequest()).setOperation(OperationType.LIST_OOB_AUTH).setCorrelationId(getCorrelationID(extras));
        RestParams restParams = new RestParams().setServerUrl(mAppSdkPlusConfig.authServerURL).setSessionData(sessionData).setSessionKeys(mSessionKeys).setExtras(extras);
        boolean isFilteredOnCurrentDevice = extras != null && extras.containsKey(IAppSDKPlus.EXTRA_KEY_CURRENT_DEVICE_ONLY) &&
                "true".equals(extras.get(IAppSDKPlus.EXTRA_KEY_CURRENT_DEVICE_ONLY));
        if (isFilteredOnCurrentDevice) {
            // Device ID and app name are attached only when filtering is requested, so the request
            // without the flag carries neither.
            DeviceIDUtil deviceIDUtil = new DeviceIDUtil(mContext);
            String deviceId = deviceIDUtil.getDeviceId();
            String appName = (new App()).computeForThisApp(mContext).name;
            request.setDeviceId(deviceId).setAppName(appName);
        }
        // Declared outside the try so the catch can attach the server's response id when the
        // failure happens after parsing, for example inside parsePendingAuths.
        RestResponse res = null;
        try {
            res = RestResponse.fromJSON(mRestClient.sendRequest(request.toJSON(), restParams));
            return PendingAuth.parsePendingAuths(res.pendingAuths);
        } catch (AppSDKException ex) {
            // If sendRequest or fromJSON itself throws, res is still null and only the operation
            // type is recorded. The same exception object is rethrown with its error info added.
            if (res != null) {
                ErrorInfoHelper.setCorrelationID(ex, res.id);
            }
            ErrorInfoHelper.setOperationType(ex, OperationType.LIST_OOB_AUTH);
            throw ex;
        }
    }

    /**
     * Create instance of PendingAuthFragment
     *
     * @param context     Application Context
     * @param sessionData instance of a sessionData implementation
     * @param extras      bundle of keys & values
     * @return Fragment with the Pending Auth UI
     */
    public Fragment getPendingAuthsFragment(Context context, SessionData sessionData, HashMap<String, String> extras) {
        return PendingAuthsUIFactory
                .getInstance()
                .createFragment(new PendingAuthsController(mAppSdkPlusConfig, sessionData, extras));
    }

    /**
     * Create instance of the FIDO Registration Fragment
     *
     * @param context     Application Context
     * @param sessionData instance of a sessionData implementation
     * @param extras      bundle of keys & values
     * @return Fragment with FIDO Registration UI
     */
    public Fragment getRegistrationFragment(Context context, SessionData sessionData, HashMap<String, String> extras) {
        // A FIDO2 configuration on API level below 24 yields null instead of a fragment, so
        // callers must handle null. For example, SDK_INT 23 with FIDO2 returns null, and SDK_INT
        // 23 with another protocol type still builds the fragment.
        if (mAppSdkPlusConfig.protocolType.equals(ProtocolType.FIDO2) && Build.VERSION.SDK_INT < 24) {
            return null;
        }
        // The controller receives the caller's context through setApplicationContext, not the
        // context stored in this class.
        return FidoRegUIFactory
                .getInstance()
                .createFragment(new FidoRegistrationController(sessionData, mAppSdkPlusConfig, extras)
                        .setApplicationContext(context));
    }

    /**
     * Create JSONArray of registrations
     *
     * @param activity    Activity for context
     * @param sessionData instance of a sessionData implementation
     * @param extras      bundle of keys & values
     * @return JSONArray with devices
     */
    @Deprecated
    public JSONArray getRegistrations(final Activity activity, SessionData sessionData, HashMap<String, String> extras) {
        return getRegistrations(sessionData, extras);
    }

    @Deprecated
    public void hasPlatformAuthenticator(Activity activity) {
        // Same wrap-and-finish pattern as the other deprecated Activity overloads, so the proxy is
        // finished even on failure.
        ActivityProxy ap = createActivityProxy(activity);
        try {
            hasPlatformAuthenticator(ap);
        } finally {
            ap.finish();
        }
    }

    /**
     * Create instance of the Manage Registration Fragment
     *
     * @param context     Application Context
     * @param sessionData instance of a sessionData implementation
     * @param extras      bundle of keys & values
     * @return Fragment with a UI for managing registrations
     */
    public Fragment manageRegistrations(Context context, SessionData sessionData, HashMap<String, String> extras) {
        // The controller gets the shared config, session data and extras plus the caller's
        // context; the factory singleton builds the fragment around it.
        return ManageUIFactory.getInstance().createFragment(new ManageRegistrationController(mAppSdkPlusConfig, sessionData, extras).setApplicationContext(context));
    }

    @Deprecated
    public String purgeUserData(Activity activity, SessionData sessionData) {
        return purgeUserData(sessionData);
    }

    @Deprecated
    public AuthenticationData register(final Activity activity, final SessionData sessionData) {
        return register(activity, sessionData, null);
    }

    /**
     * This method is used to set the list of exposed client extensions.
     *
     * @param extensions The list of extensions
     */
    public void setExtensions(IExtensionList extensions) {
        // The anonymous TypeToken subclass keeps the generic type ArrayList<IExtension> so Gson
        // serializes the list with that declared element type. The result is always a JSON array
        // stored under defaultExtensions in the AppSDKConfig singleton.
        Gson gson = new Gson();
        JsonArray extArray = gson.toJsonTree(extensions.getExtensions(), new TypeToken<ArrayList<IExtension>>() {}.getType()).getAsJsonArray();
        AppSDKConfig.getInstance(mContext).set(AppSDKConfig.Key.defaultExtensions, extArray);
    }

    public void setSendDiscoveryInfo(boolean sendDiscoveryInfo) {
        // Writes to the shared config object rather than to a field of this class.
        mAppSdkPlusConfig.sendDiscoveryInfo = sendDiscoveryInfo;
    }

    @Deprecated
    public AuthenticationData transact(final Activity activity, final SessionData sessionData, final String data) {
        return transact(activity, sessionData, data, null);
    }

    @Deprecated
    public void updateRegistration(Activity activity, SessionData sessionData, String handle, RegData regData, HashMap<String, String> extras) {
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            updateRegistration(activityProxy, sessionData, handle, regData, extras);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * same as {@link IAppSDKPlus#authenticate(ActivityProxy, SessionData, HashMap)}
     */
    public AuthenticationData authenticate(final ActivityProxy activityProxy, final SessionData sessionData) {
        // Null extras, so the implementation falls back to its defaults and getCorrelationID
        // produces a new UUID.
        return authenticate(activityProxy, sessionData, null);
    }

    /**
     * same as {@link IAppSDKPlus#checkAuthPossible(ActivityProxy, SessionData, HashMap)}
     */
    public void checkAuthPossible(final ActivityProxy activityProxy, SessionData sessionData) {
        checkAuthPossible(activityProxy, sessionData, null);
    }

    /**
     * same as {@link IAppSDKPlus#checkRegPossible(ActivityProxy, SessionData, HashMap)}
     */
    public void checkRegPossible(final ActivityProxy activityProxy, SessionData sessionData) {
        checkRegPossible(activityProxy, sessionData, null);
    }

    /**
     * same as {@link IAppSDKPlus#checkTransPossible(ActivityProxy, SessionData, String, HashMap)}
     */
    public void checkTransPossible(final ActivityProxy activityProxy, SessionData sessionData, String data) {
        checkTransPossible(activityProxy, sessionData, data, null);
    }

    /**
     * same as {@link IAppSDKPlus#clearLocalRegistrations(ActivityProxy, String, String)}
     */
    public void clearLocalRegistrations(final ActivityProxy activityProxy, String userId) {
        // Passes a null handle to the three-argument form.
        clearLocalRegistrations(activityProxy, userId, null);
    }


    /**
     * Get json data structure with user data, provided by the server upon successful authentication.
     *
     * @param sessionData encapsulates server url, protocol, headers, and extras to pass to the server.
     * @return json data
     */
    public String fetchUserData(SessionData sessionData) {
        // The response's status may clear the cached user data; see sendSessionRequest.
        return sendSessionRequest(sessionData, OperationType.FETCH_USER_DATA);
    }


    /**
     * Create JSONArray of registrations
     *
     * @param sessionData instance of a sessionData implementation
     * @param extras      bundle of keys & values
     * @return JSONArray with devices
     */
    public JSONArray getRegistrations(SessionData sessionData, HashMap<String, String> extras) {
        // Sends one LIST_REG request per concrete protocol family and skips BOTH and NEITHER, so
        // with FIDO2 and one other concrete value two requests go out. All accepted authenticators
        // are merged into one array. The correlation ID is computed once, so every request in this
        // call carries the same ID.
        OperationType operation = OperationType.LIST_REG;

        RestRequest request = new RestRequest().setOperation(operation).setCorrelationId(getCorrelationID(extras));
        RestParams restParams = new RestParams().setServerUrl(mAppSdkPlusConfig.regServerURL).setSessionData(sessionData).setSessionKeys(mSessionKeys).setExtras(extras);
        RestResponse res = null;
        try {
            JSONArray registrations = new JSONArray();
            for (ProtocolType protocol : ProtocolType.values()) {
                if (protocol == ProtocolType.BOTH || protocol == ProtocolType.NEITHER) {
                    continue;
                }
                // The protocol family is set on the shared request before each serialization, so
                // each iteration sends that iteration's family.
                res = RestResponse.fromJSON(mRestClient.sendRequest(request.setProtocolFamily(protocol.protocolName()).toJSON(), restParams));
                // Appends this protocol's accepted entries to the combined array and fires one
                // LIST_REG completion callback for this protocol alone.
                handleRegistrationList(res.registrations, protocol, extras, registrations);
            }
            return registrations;
        }
        catch (AppSDKException ex) {
            // res holds the most recently parsed response. If the second protocol's request fails,
            // the id attached is the one from the first protocol's response.
            if (res!=null) {
                ErrorInfoHelper.setCorrelationID(ex, res.id);
            }
            ErrorInfoHelper.setOperationType(ex,operation);
            throw ex;
        }
    }

    /**
     * Delete all user data.
     *
     * @param sessionData encapsulates server url, protocol, headers, and extras to pass to the server.
     * @return Server response (JSON)
     */
    public String purgeUserData(SessionData sessionData) {
        // A SERVER_SUCCESS response also clears the active user's cached data and fires the
        // DELETE_REG notification in sendSessionRequest.
        return sendSessionRequest(sessionData, OperationType.PURGE_USER_DATA);
    }

    /**
     * same as {@link IAppSDKPlus#register(ActivityProxy, SessionData, HashMap)}
     */
    public AuthenticationData register(final ActivityProxy activityProxy, final SessionData sessionData) {
        // Null extras, same as the other short overloads.
        return register(activityProxy, sessionData, null);
    }

    /**
     * same as {@link IAppSDKPlus#transact(ActivityProxy, SessionData, String, HashMap)}
     */
    public AuthenticationData transact(final ActivityProxy activityProxy, final SessionData sessionData, final String data) {
        return transact(activityProxy, sessionData, data, null);
    }

    @Deprecated
    public AuthenticationData authenticate(final Activity activity, final SessionData sessionData, HashMap<String, String> extras) {
        // Finished in finally so the proxy is released even if authenticate throws; the returned
        // data is still passed back.
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            return authenticate(activityProxy, sessionData, extras);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * same as {@link IAppSDKPlus#checkAuthPossible(ActivityProxy, SessionData, HashMap)}
     */
    @Deprecated
    public void checkAuthPossible(final Activity activity, SessionData sessionData, HashMap<String, String> extras) {
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            checkAuthPossible(activityProxy, sessionData, extras);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * same as {@link IAppSDKPlus#checkRegPossible(ActivityProxy, SessionData, HashMap)}
     */
    @Deprecated
    public AuthenticationData checkRegPossible(final Activity activity, final SessionData sessionData, final HashMap<String, String> extras) {
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            return checkRegPossible(activityProxy, sessionData, extras);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * same as {@link IAppSDKPlus#checkTransPossible(ActivityProxy, SessionData, String, HashMap)}
     */
    @Deprecated
    public void checkTransPossible(final Activity activity, SessionData sessionData, String data, HashMap<String, String> extras) {
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            checkTransPossible(activityProxy, sessionData, data, extras);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * same as {@link IAppSDKPlus#clearLocalRegistrations(ActivityProxy, String, String)}
     */
    @Deprecated
    public void clearLocalRegistrations(final Activity activity, String userId, String authenticatorAuaid) {
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            clearLocalRegistrations(activityProxy, userId, authenticatorAuaid);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * same as {@link IAppSDKPlus#register(ActivityProxy, SessionData, HashMap)}
     */
    @Deprecated
    public AuthenticationData register(final Activity activity, final SessionData sessionData, HashMap<String, String> extras) {
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            return register(activityProxy, sessionData, extras);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * same as {@link IAppSDKPlus#transact(ActivityProxy, SessionData, String, HashMap)}
     */
    @Deprecated
    public AuthenticationData transact(final Activity activity, final SessionData sessionData, final String data, HashMap<String, String> extras) {
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            return transact(activityProxy, sessionData, data, extras);
        } finally {
            activityProxy.finish();
        }
    }

    @NonNull
    protected ActivityProxy createActivityProxy(Activity activity) {
        ActivityProxy activityProxy;
        if (activity != null) {
            activityProxy = ActivityProxy.createFromActivity(activity);
        } else if (mContext != null) {
            activityProxy = ActivityProxy.createFromAppContext(mContext, false);
        } else {
            throw new IllegalArgumentException("Either Activity or Context should be valid");
        }
        return activityProxy;
    }

    /**
     * same as {@link IAppSDKPlus#manageRegistrations(Context, SessionData, HashMap)}
     */
    public Fragment manageRegistrations(Context context, SessionData sessionData) {
        // Null extras are passed to the controller.
        return manageRegistrations(context, sessionData, null);
    }

    /**
     * same as {@link IAppSDKPlus#checkAuthPossible(ActivityProxy, String, String)}
     */
    @Deprecated
    public void checkAuthPossible(final Activity activity, String userName) {
        checkAuthPossible(activity, userName, null);
    }

    /**
     * same as {@link IAppSDKPlus#checkAuthPossible(ActivityProxy, String, String)}
     */
    public void checkAuthPossible(final ActivityProxy activityProxy, String userName) {
        checkAuthPossible(activityProxy, userName, null);
    }

    /**
     * same as {@link IAppSDKPlus#checkAuthPossible(ActivityProxy, String, String)}
     */
    @Deprecated
    public void checkAuthPossible(final Activity activity, String userName, final String extra) {
        // The deprecated Activity form with a user name, wrapped in a proxy like the others.
        ActivityProxy activityProxy = createActivityProxy(activity);
        try {
            checkAuthPossible(activityProxy, userName, extra);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * Stores the list as given. Later requests read this field, so a new list affects only calls
     * made after it is set.
     */
    public void setSessionKeys(List<String> sessionKeys) {
        mSessionKeys = sessionKeys;
    }

    /**
     * Turns one protocol's server registration list into flat per-authenticator JSON objects. Each
     * object carries its device's info and id, and authenticators named in the exclude list are
     * dropped. A registration without "device" or "authenticators", or a JSON conversion failure,
     * reports onFailure and then throws SERVER_ERROR, so no completion callback fires. A null list
     * produces an empty approved array and still fires the completion.
     */
    private void handleRegistrationList(JsonArray registrationsArray, ProtocolType protocol, HashMap<String, String> extras, JSONArray registrations) {
        // registrations of this protocol that were not excluded
        JSONArray approved = new JSONArray();
        if (registrationsArray != null) try {
            for (JsonElement registrationElement : registrationsArray) {
                final JsonObject deviceJO = registrationElement.getAsJsonObject().getAsJsonObject("device");
                if (deviceJO == null) {
                    OperationResultListener.getInstance(mContext).onFailure(OperationResultListener.ListenerOperationType.LIST_REG, new AppSDKException(ResultType.SERVER_ERROR), extras);
                    throw new AppSDKException(ResultType.SERVER_ERROR);
                }
                // Missing device fields become "UNKNOWN" instead of failing the whole listing.
                String deviceInfo = deviceJO.has("info") ? deviceJO.get("info").getAsString() : "UNKNOWN";
                String deviceId = deviceJO.has("id") ? deviceJO.get("id").getAsString() : "UNKNOWN";
                JsonArray authenticatorsArray = registrationElement.getAsJsonObject().getAsJsonArray("authenticators");
                if (authenticatorsArray == null) {
                    OperationResultListener.getInstance(mContext).onFailure(OperationResultListener.ListenerOperationType.LIST_REG, new AppSDKException(ResultType.SERVER_ERROR), extras);
                    throw new AppSDKException(ResultType.SERVER_ERROR);
                }
                for (JsonElement authenticatorElement : authenticatorsArray) {
                    final JsonObject authJO = authenticatorElement.getAsJsonObject();
                    // Each authenticator must have a string "handle", because it is decoded even
                    // before the exclude list is checked whenever the exclude key is present.
                    boolean excluded = isExcludedAuthenticator(authJO.get("handle").getAsString(), extras);
                    if (excluded)
                        continue;

                    // The round trip through a string converts Gson's JsonObject into org.json's
                    // JSONObject. The puts that follow overwrite any "info" or "id" the
                    // authenticator already had; an authenticator carrying "id":"x" ends up with
                    // the device id instead.
                    JSONObject reg = new JSONObject(authJO.toString());
                    reg.put("info", deviceInfo);    // Add deviceInfo
                    reg.put("id", deviceId);    // Add deviceId
                    // registrations collects across every protocol of one getRegistrations call,
                    // while approved holds only this protocol's entries for the callback.
                    registrations.put(reg);
                    approved.put(reg);
                }
            }
        } catch (JSONException e) {
            // The original JSONException is kept as the cause of the thrown SERVER_ERROR.
            OperationResultListener.getInstance(mContext).onFailure(OperationResultListener.ListenerOperationType.LIST_REG, new AppSDKException(ResultType.SERVER_ERROR), extras);
            throw new AppSDKException(ResultType.SERVER_ERROR, e);
        }
        IOperationResultListener.OperationData ctx = new IOperationResultListener.OperationData();
        // Provide filtered(approved) list via callback
        ctx.registrations = approved;
        // Listeners can tell which protocol a completion belongs to, since getRegistrations fires
        // one completion per protocol.
        ctx.protocolFamily = protocol.protocolName();
        OperationResultListener.getInstance(mContext).onComplete(OperationResultListener.ListenerOperationType.LIST_REG, ctx, extras);
    }

    /**
     * Returns false when extras is null or lacks the exclude key. Otherwise the handle is
     * base64url-decoded as UTF-8 text into a JSON array, and its element at index 1 is matched
     * against each string in the exclude list. A handle that is not valid base64, not a JSON
     * array, or shorter than two elements makes this throw. For example, a handle decoding to
     * ["a","X"] with the exclude value ["X"] returns true.
     */
    private boolean isExcludedAuthenticator(String handle, HashMap<String, String> extras) {
        if (extras != null && extras.containsKey(IAppSDKPlus.EXTRA_KEY_EXCLUDE_AUTHENTICATORS)) {
            JsonArray arr = JsonParser.parseString(new String(Base64.decode(handle.getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset)).getAsJsonArray();
            final String myAuaid = arr.get(1).getAsString();
            if (extras.containsKey(IAppSDKPlus.EXTRA_KEY_EXCLUDE_AUTHENTICATORS)) {
                String aaListJSONStr = extras.get(IAppSDKPlus.EXTRA_KEY_EXCLUDE_AUTHENTICATORS);
                // A null value under the key excludes nothing, though the handle has already been
                // decoded.
                if (aaListJSONStr != null) {
                    JsonArray aaListArray = JsonParser.parseString(aaListJSONStr).getAsJsonArray();
                    for (JsonElement aaItem : aaListArray) {
                        // The match is exact and case-sensitive; the first match ends the search.
                        if (aaItem.getAsString().equals(myAuaid)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
