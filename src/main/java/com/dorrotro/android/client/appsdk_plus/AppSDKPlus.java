/*
 * Runs registration, authentication, transaction, rename, delete and QR out-of-band flows by
 * pairing local client steps in ClientAPI with REST round trips to the configured registration or
 * authentication server. Most flows follow the same path. buildRpData turns the caller's extras
 * map into RPData, and clientApi.runOperation produces a request message. That message is wrapped
 * in a RestRequest and sent through mRestClient, and the server's reply goes back through
 * clientApi.processResponse. A finish request follows where the flow needs one, and
 * OperationResultListener is told of success or failure. Calls share the inherited config,
 * context, REST client and session keys, the KeyLock singleton (activated before the authenticator
 * step and unlocked in finally), the Tabulator timers and the static active user.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ErrorInfoHelper;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.dorrotro.android.client.appsdk.OperationType;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;
import com.dorrotro.android.client.appsdk.jsonapi.QuickData;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.KeyLock;
import com.dorrotro.android.client.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Inherits the context, config, REST client and session keys that every server call below uses,
 * along with getCorrelationID and createActivityProxy.
 */
public class AppSDKPlus extends IAppSDKPlus {

    /**
     * createQRSession parses these values by exact constant name from the "qrType" extra and
     * passes the chosen value to the request's out-of-band mode.
     */
    public enum QRType {
        APP_RP_SPECIFIC,
        APP_ANY_RP,
        UNIVERSAL_RP_SPECIFIC,
        UNIVERSAL_ANY_RP
    }

    // Metrics
    public static final String AUTH_TIME = "authTime";
    /**
     * These keys name Tabulator timers and counters in performAuthentication. AUTH_TIME spans a
     * whole authentication that is not a policy check. INIT_AUTH_TIME and FINISH_AUTH_TIME each
     * span one server round trip. The INVALID_ keys count failures by the stage that had been
     * reached.
     */
    public static final String INIT_AUTH_TIME = "initAuthTime";
    public static final String FINISH_AUTH_TIME = "finishAuthTime";
    public static final String INVALID_INIT_AUTH = "invalidInitAuth";
    public static final String INVALID_FINISH_AUTH = "invalidFinishAuth";
    public static final String LAST_USED_TIMESTAMP = "lastUsedTimeStamp";

    public static final String AUTHENTICATOR_NAME = "authenticatorName";
    public static final String HANDLE = "handle";
    public static final String ID = "id";
    public static final String INFO = "info";
    public static final String DESCRIPTION = "description";

    public static final String UNKNOWN = "UNKNOWN";
    /**
     * Held statically, so every instance in the process reads and writes the same value through
     * getActiveUser and setActiveUser.
     */
    private static String activeUser;
    /**
     * Performs the local client half of each flow, building request messages and processing server
     * replies, for the protocol type chosen in the config.
     */
    private final ClientAPI clientApi;
    /**
     * Process-wide Tabulator instance that records the authentication timings and failure counts.
     */
    private final Tabulator metrics;

    /**
     * super runs first, so mContext is already set when ClientAPI is built from it on the next
     * line.
     */
    public AppSDKPlus(AppSdkPlusConfig config, Context context) {
        super(config, context);
        metrics = Tabulator.getInstance();
        clientApi = new ClientAPI(mContext, config.protocolType);
    }

    /**
     * Asks the server to start an out-of-band registration or authentication and wraps the reply
     * in a QRCodeSession. The reply must report SUCCESS and carry a QR image plus either raw mode
     * data or a status handle, or SERVER_ERROR is thrown. An IllegalArgumentException raised
     * anywhere in the try, including an unknown qrType name, becomes an INVALID_QR exception that
     * carries whatever error details were gathered.
     */
    private QRCodeSession createQRSession(SessionData sessionData, AppSDK2.Operation operation, HashMap<String, String> extras) {
        RestResponse restResponse = null;
        OperationType operationType;
        String serverUrl;
        String statusCode = null;

        // Any operation other than OOB_REG is sent as an out-of-band authentication to the auth
        // server URL.
        if (operation.equals(AppSDK2.Operation.OOB_REG)) {
            operationType = OperationType.START_OOB_REG;
            serverUrl = mAppSdkPlusConfig.regServerURL;
        }
        else {
            operationType = OperationType.START_OOB_AUTH;
            serverUrl = mAppSdkPlusConfig.authServerURL;
        }

        RestResponse.ModeResult modeRes;
        try {
            JsonObject reqJobj;
            RestParams restParams;
            QRType qrType = null;
            String qrWebUrl = null;
            // extras is optional; without it, qrType and qrWebUrl stay null when passed to
            // setOobMode below.
            if (extras != null) {
                // An unknown qrType value throws IllegalArgumentException
                if (extras.containsKey("qrType")) {
                    qrType = QRType.valueOf(extras.get("qrType"));
                }
                if (extras.containsKey("qrWebUrl")) {
                    qrWebUrl = extras.get("qrWebUrl");
                }
            }

            RestRequest restRequest = new RestRequest()
                    .setOperation(operationType)
                    .setOobMode(true, qrType, qrWebUrl, true)
                    .setCorrelationId(getCorrelationID(extras));
            //check for oob reference id param
            if (extras != null && extras.containsKey("oobRefId")) {
                String oobRefId = extras.get("oobRefId");
                restRequest.setOobRefId(oobRefId);
            }

            reqJobj = restRequest.toJSON();

            restParams = new RestParams()
                    .setServerUrl(serverUrl)
                    .setSessionData(sessionData)
                    .setSessionKeys(mSessionKeys);


            // The request is sent with the caller's session data and the shared session keys.
            JsonObject response = mRestClient.sendRequest(reqJobj, restParams);

            restResponse = RestResponse.fromJSON(response);
            statusCode = restResponse.statusCode;

            //if status code is not success then throw server exception
            if (restResponse.getResultType() != ResultType.SUCCESS) {
                throw new AppSDKException(ResultType.SERVER_ERROR);
            }
            modeRes = restResponse.modeResult;
            // Example: rawData null, oobStatusHandle present and a QR image present passes. A
            // missing QR image fails even when both rawData and the handle are present.
            if ((modeRes.rawData == null && restResponse.oobStatusHandle == null) || modeRes.qrCode.qrImage == null) {
                Logger.e("AppSDKPlus", "Server Error");
                throw new AppSDKException(ResultType.SERVER_ERROR);
            }
        }
        catch (IllegalArgumentException e) {
            // restResponse and statusCode are still null if the exception came before the server
            // reply was parsed. In that case only the operation type and a null status code are
            // attached.
            AppSDKException error = new AppSDKException(ResultType.INVALID_QR, "Failed to create bitmap", e);
            if (restResponse != null) {
                ErrorInfoHelper.setCorrelationID(error, restResponse.id);
                ErrorInfoHelper.setAdditionalErrorInfo(error, restResponse.additionalErrorInfo);
            }
            ErrorInfoHelper.setServerStatusCode(error, statusCode);
            ErrorInfoHelper.setOperationType(error, operationType);

            throw error;
        }

        // Hands over the parsed mode data, the status handle, the chosen server URL, the REST
        // client and extras, so the session works with the same server state that created it.
        return new QRCodeSession(this, sessionData, modeRes, operation, restResponse.oobStatusHandle, serverUrl, mRestClient, extras);
    }


    @Override
    public AuthenticationData authenticate(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras) {
        AuthenticationData resultAuthData;
        AppSDK2.RPData rpData;
        boolean checkpolicy = false;

        rpData = buildRpData(activityProxy, checkpolicy, mAppSdkPlusConfig.remote, extras);
        resultAuthData = performAuthentication(sessionData, null, rpData, extras);

        return resultAuthData;
    }

    @Override
    public void checkAuthPossible(ActivityProxy activityProxy, String appId, String username) {
        clientApi.checkAuthPossible(activityProxy, appId, username);
    }

    @Override
    public AuthenticationData checkRegPossible(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras) {

        boolean checkpolicy = true;
        AppSDK2.RPData rpData = buildRpData(activityProxy, checkpolicy, mAppSdkPlusConfig.remote, extras);
        return performRegistration(sessionData, rpData, extras);
    }

    @Override
    public void checkTransPossible(ActivityProxy activityProxy, SessionData sessionData, String transactionId, HashMap<String, String> extras) {
        if ((transactionId == null) || (transactionId.isEmpty())) {
            throw new IllegalArgumentException("TransactionID could not be null or empty");
        }

        AppSDK2.RPData rpData = buildRpData(activityProxy, true, mAppSdkPlusConfig.remote, extras);
        performAuthentication(sessionData, transactionId, rpData, extras);
    }

    @Override
    public void clearLocalRegistrations(ActivityProxy proxy, String rpid, String username) {
        clientApi.clearLocalRegistrations(proxy, rpid, username);
    }

    @Override
    public void deleteAllRegistrations(ActivityProxy proxy, SessionData sessionData, HashMap<String, String> extras) {

        this.sendDeleteRegistration(proxy, sessionData, null, extras);
    }

    @Override
    public void deleteRegistration(ActivityProxy proxy, SessionData sessionData, String handle, HashMap<String, String> extras) {
        if ((handle == null) || (handle.isEmpty())) {
            throw new AppSDKException(ResultType.FAILURE, "Registration ID could not be empty");
        }
        this.sendDeleteRegistration(proxy, sessionData, handle, extras);
    }

    @Deprecated
    public JSONObject discover(Activity activity) {
        ActivityProxy caller = createActivityProxy(activity);
        try {
            return discover(caller);
        } finally {
            caller.finish();
        }
    }

    /**
     * A new DeviceIDUtil is built from the stored context on each call.
     */
    public String getDeviceId() {
        return new DeviceIDUtil(mContext).getDeviceId();
    }

    public QRCodeSession getQRCodeForAuth(SessionData sessionData, HashMap<String, String> extras) {
        // Thin entry point; see createQRSession for the request and validation rules.
        return createQRSession(sessionData, AppSDK2.Operation.OOB_AUTH, extras);
    }

    public QRCodeSession getQRCodeForReg(SessionData sessionData, HashMap<String, String> extras) {
        // Thin entry point that starts the out-of-band registration variant of createQRSession.
        return createQRSession(sessionData, AppSDK2.Operation.OOB_REG, extras);
    }

    @Override
    public void hasPlatformAuthenticator(ActivityProxy callerActivity) {
        // Returns nothing itself, so any outcome comes from ClientAPI, either as an exception or
        // through its own means.
        clientApi.checkPlatformAuthenticator(callerActivity);
    }

    @Override
    public AuthenticationData register(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras) {
        AuthenticationData resultAuthData;
        boolean checkPolicy = false;
        AppSDK2.RPData rpData = buildRpData(activityProxy, checkPolicy, mAppSdkPlusConfig.remote, extras);
        resultAuthData = performRegistration(sessionData, rpData, extras);

        return resultAuthData;
    }

    @Override
    public AuthenticationData transact(ActivityProxy activityProxy, SessionData sessionData, String transactionId, HashMap<String, String> extras) {
        AuthenticationData resultAuthData;
        AppSDK2.RPData rpData;

        if ((transactionId == null) || (transactionId.isEmpty())) {
            throw new IllegalArgumentException("TransactionID could not be null or empty");
        }
        boolean checkPolicy = false;
        rpData = buildRpData(activityProxy, checkPolicy, mAppSdkPlusConfig.remote, extras);
        resultAuthData = performAuthentication(sessionData, transactionId, rpData, extras);

        return resultAuthData;
    }

    @Override
    public void updateRegistration(ActivityProxy activityProxy, SessionData sessionData, String handle, RegData regData, HashMap<String, String> extras) {
        RestResponse response = null;
        try {
            boolean checkpolicy = false;
            AppSDK2.RPData rpData = buildRpData(activityProxy, checkpolicy, mAppSdkPlusConfig.remote, extras);

            // The client message is produced before anything is sent, so a client-side failure
            // reaches the catch with response still null.
            String reqMsg = clientApi.runOperation(AppSDK2.Operation.UPDATE_REG, rpData);
            RestRequest restRequest = new RestRequest(); // Initialize
            JsonObject request = restRequest
                    .setOperation(OperationType.UPDATE_REG)
                    .setRequest(reqMsg)
                    .setHandle(handle)
                    .setRegData(regData.toJsonArray())
                    .setProtocolFamily(mAppSdkPlusConfig.protocolType.protocolName())
                    .setCorrelationId(getCorrelationID(extras))
                    .toJSON();

            RestParams restParams = new RestParams()
                    .setServerUrl(mAppSdkPlusConfig.regServerURL)
                    .setSessionData(sessionData)
                    .setSessionKeys(mSessionKeys)
                    .setExtras(extras);

            JsonObject res = mRestClient.sendRequest(request, restParams);
            response = RestResponse.fromJSON(res);

            // Any non-success result is reported as SERVER_ERROR, whatever result type the server
            // itself gave, and the listener hears of completion only after this check passes.
            if (response.getResultType() != ResultType.SUCCESS) {
                throw new AppSDKException(ResultType.SERVER_ERROR);
            }
            IOperationResultListener.OperationData opData = new IOperationResultListener.OperationData();
            opData.handle = handle;
            OperationResultListener listener = OperationResultListener.getInstance(mContext);
            listener.onComplete(OperationResultListener.ListenerOperationType.RENAME_REG, opData, extras);
        } catch (AppSDKException e) {
            // response is null when the failure happened before the server reply was parsed, so no
            // correlation id can be attached.
            if (response != null) {
                ErrorInfoHelper.setCorrelationID(e, response.id);
            }
            ErrorInfoHelper.setOperationType(e, OperationType.UPDATE_REG);
            OperationResultListener listener = OperationResultListener.getInstance(mContext);
            listener.onFailure(OperationResultListener.ListenerOperationType.RENAME_REG, e, extras);
            throw e;
        }
    }

    @Override
    public void checkAuthPossible(ActivityProxy activityProxy, SessionData sessionData, HashMap<String, String> extras) {
        AppSDK2.RPData rpData;

        rpData = buildRpData(activityProxy, true, mAppSdkPlusConfig.remote, extras);
        performAuthentication(sessionData, null, rpData, extras);
    }

    /**
     * Make discovery call on the client
     *
     * @param callerActivity the caller activity in ActivityProxy
     * @return fido support information for client
     * @throws AppSDKException
     */
    public JSONObject discover(ActivityProxy callerActivity) {
        JSONObject resultJson = clientApi.discover(callerActivity);

        // The whole discovery result is written to the info log.
        Logger.i("AppSDKPlus", "Discovery Data: " + resultJson);

        return resultJson;
    }

    /**
     * Building an RpData Object
     *
     * @param callerActivity ActivityProxy object of the caller method
     * @param checkpolicy    If to test only if there is an authenticator that supports the required policy
     * @param remote         Whether to use remote authenticators only
     * @param extras         Parameters map to initialize the RP data from
     * @return RP data object
     */
    private AppSDK2.RPData buildRpData(ActivityProxy callerActivity, boolean checkpolicy, boolean remote, HashMap<String, String> extras) {
        AppSDK2.RPData rpData = new AppSDK2.RPData()
                .setCallerActivityProxy(callerActivity)
                .setCheckPolicy(checkpolicy)
                .setRemote(remote);

        // initRpDataWithExtras never touches the caller proxy, checkPolicy or remote, so extras
        // cannot override these three settings.
        initRpDataWithExtras(rpData, extras);
        return rpData;
    }

    /**
     * Initialize RpData object with variables extracted from extras
     * @param rpData RP data object to initialize
     * @param extras Parameters map to read params from
     */
    public static void initRpDataWithExtras(AppSDK2.RPData rpData, HashMap<String, String> extras) {
        //Read parameters from extras
        if (extras == null) {
            // A null map leaves rpData exactly as the caller built it.
            return;
        }

        // Values are copied as stored, so a key mapped to null sets the field to null.
        if (extras.containsKey("userDisplayName")) {
            rpData.userDisplayName = extras.get("userDisplayName");
        }
        if (extras.containsKey("userName")) {
            rpData.userName = extras.get("userName");
        }
        // Only the exact strings "true" and "false" change qrSupported; "TRUE", "1" or null leave
        // its current value.
        if (extras.containsKey("qrSupported")) {
            String qrSupportedString = extras.get("qrSupported");
            if (qrSupportedString != null) {
                if (qrSupportedString.equals("true")) {
                    rpData.qrSupported = true;
                }
                else if (qrSupportedString.equals("false")) {
                    rpData.qrSupported = false;
                }
            }
        }

        if (extras.containsKey("extensions")) {
            // The value must be JSON array text. Gson throws on malformed text, and getAsJsonArray
            // throws when the parsed value is not an array, so such input fails the calling flow.
            JsonArray extensionsJson = JsonParser.parseString(extras.get("extensions")).getAsJsonArray();
            ExtensionList extensionList = new ExtensionList(extensionsJson);
            rpData.extensions = extensionList;
        }
        // quickAuthEnable "true" wins: with both keys present, an empty QuickData is used and
        // quickAuthData is not parsed.
        if ("true".equals(extras.get("quickAuthEnable"))) {
            rpData.quickData = new QuickData();
        }
        else if (extras.containsKey("quickAuthData")) {
            QuickData quickData = QuickData.fromJson(extras.get("quickAuthData"));
            rpData.quickData = quickData;
        }

        // Only the exact value "conditional" turns shared passkeys on; any other value leaves the
        // setting unchanged.
        if ("conditional".equals(extras.get("userMediation"))) {
            rpData.setSharedPasskeyEnabled(true);
        }
    }

    /**
     * Sends INIT_REG with the client's request, checks the reply and lets the client process it
     * under KeyLock. For a policy check it returns early. Otherwise it sends FINISH_REG with a
     * registration name, hands the finish message back to the client, checks the result and fills
     * the result from the finish reply. Every AppSDKException gets the operation type and
     * correlation id and is reported to the listener before being rethrown, and the lock is always
     * released in finally.
     */
    private AuthenticationData performRegistration(SessionData sessionData, AppSDK2.RPData rpData, HashMap<String, String> extras) {
        AuthenticationData result = new AuthenticationData();
        AppSDK2.ResponseData authenticationData;
        RestResponse restResponse = null;
        String reqMsg;
        OperationType operation = null;
        try {
            // 1. Init Reg
            reqMsg = clientApi.runOperation(AppSDK2.Operation.REG, rpData);  //Client call to authenticator
            // operation is set only after runOperation returns, so a client failure there is
            // reported with a null operation type.
            operation = OperationType.INIT_REG;
            RestParams restParams;
            String statusCode = null;
            JsonObject restRequest = new RestRequest()
                    .setOperation(operation)
                    .setDisplayName(rpData.userDisplayName)
                    .setCorrelationId(getCorrelationID(extras))
                    .setRequest(reqMsg)
                    .toJSON();

            // The same params object is read again after the send for its channel bindings.
            restParams = new RestParams()
                    .setServerUrl(mAppSdkPlusConfig.regServerURL)
                    .setSessionData(sessionData)
                    .setSessionKeys(mSessionKeys)
                    .setExtras(extras);

            JsonObject initRegMsg = mRestClient.sendRequest(restRequest, restParams);
            restResponse = RestResponse.fromJSON(initRegMsg);
            statusCode = restResponse.statusCode;
            String responseData = restResponse.message;
            ResultType resRestResult = restResponse.getResultType();
            //if status code is not success or response data null throw server exception
            if ((resRestResult != ResultType.SUCCESS) || (responseData == null)) {
                AppSDKException error = new AppSDKException(ResultType.SERVER_ERROR);
                ErrorInfoHelper.setServerStatusCode(error, statusCode);
                ErrorInfoHelper.setAdditionalErrorInfo(error, restResponse.additionalErrorInfo);
                throw error;
            }

            // The bindings are read from restParams only after sendRequest has used that object.
            rpData.channelBindings = restParams.getChannelBindings();
            // 4 Lock before call to authenticator
            if (!rpData.checkPolicy) {
                // Only a real registration activates the lock. The policy-check path skips it, but
                // finally unlocks in both cases.
                KeyLock.getInstance().activate();
            }

            // 2. Client Call to authenticator
            authenticationData = clientApi.processResponse(responseData, rpData);

            //Send Authentication Data to Server
            if (!rpData.checkPolicy) {
                // A "registrationName" key mapped to null gives a null name rather than falling
                // back to the generated one.
                String authName = null;

                // If the developer supplied a name use it.
                if (extras != null && extras.containsKey("registrationName")) {
                    authName = extras.get("registrationName");
                }
                else {
                    // The generated name is derived from the client's additional data and the
                    // context.
                    authName = authenticationData.generateRegName(authenticationData.additionalData, mContext);
                }

                // operation is switched before the finish call, so later failures are tagged
                // FINISH_REG.
                operation = OperationType.FINISH_REG;
                String authDataString = authenticationData.message;      //From Client to Server
                //2. Finish Reg
                RestRequest restFinishRequestReq = new RestRequest();
                // Unlike the init request, no display name or correlation id is set on the finish
                // request.
                JsonObject requestFinish = restFinishRequestReq
                        .setOperation(operation)
                        .setAuthenticatorName(authName)
                        .setRequest(authDataString)
                        .toJSON();

                RestParams restFinishRegParams = new RestParams() // Initialize
                        .setServerUrl(mAppSdkPlusConfig.regServerURL)
                        .setSessionData(sessionData)
                        .setSessionKeys(mSessionKeys)
                        .setExtras(extras);

                //3 Call to server
                JsonObject finishRegRequestMsg = mRestClient.sendRequest(requestFinish, restFinishRegParams);
                // restResponse now holds the finish reply, so the catch attaches the finish
                // reply's correlation id.
                restResponse = RestResponse.fromJSON(finishRegRequestMsg);

                //process the data if available from server
                authDataString = restResponse.message;
                // The client processes any returned message before the result type is checked, so
                // an exception from processResponse surfaces ahead of a server failure result.
                if (authDataString != null) {
                    // The init step's bindings are kept when the finish params hold none.
                    if (restFinishRegParams.getChannelBindings() != null) {
                        rpData.channelBindings = restFinishRegParams.getChannelBindings();
                    }
                    //5. Client Process the data from the server
                    clientApi.processResponse(authDataString, rpData);
                }

                //Verify get status code from reg
                statusCode = restResponse.statusCode;
                resRestResult = restResponse.getResultType();
                // Unlike the init step, the server's own result type is kept here instead of being
                // mapped to SERVER_ERROR.
                if (resRestResult != ResultType.SUCCESS) {
                    AppSDKException error = new AppSDKException(resRestResult);
                    // A security-exception status adds the app's computed facet id to the error.
                    if (RestResponse.SERVER_SECURITY_EXCEPTION.equals(statusCode)) {
                        ErrorInfoHelper.setFacetId(error, computeFacetId());
                    }
                    ErrorInfoHelper.setServerStatusCode(error, statusCode);
                    ErrorInfoHelper.setAdditionalErrorInfo(error, restResponse.additionalErrorInfo);
                    throw error;
                }

                // if there is response data check if it was requested and set it to the result data
                if ((rpData.quickData != null) && (authDataString != null)) {
                    result.quickData = QuickData.fromServer(authDataString, mContext);
                }

                /**
                 * Add the session data of the server to the result authentication data.
                 */
                SessionData sessionDataFromSdk = restFinishRegParams.getSessionData();
                result.sessionData = sessionDataFromSdk;
                result.additionalInfo = restResponse.additionalInfo;
                result.isPlatformAuthenticator = authenticationData.isPlatformAuthenticator;
                IOperationResultListener.OperationData opData = new IOperationResultListener.OperationData();
                // The chained assignment fills opData.protocolFamily and the local used in the web
                // check in one step.
                String protocolFamily = opData.protocolFamily = (authenticationData.protocolFamily).protocolName();
                opData.additionalInfo = result.additionalInfo;
                opData.quickData = result.quickData;
                opData.authenticatorAttachment = result.isPlatformAuthenticator ? "platform" : "cross-platform";
                //set key name for web operation
                if ("web".equals(protocolFamily)) {
                    //should be set if not exists and quick auth data requested by RP
                    if (result.quickData != null && !extras.containsKey("quickAuthDataKeyName")) {
                        // extras cannot be null here, because result.quickData is set only when
                        // rpData.quickData was, and initRpDataWithExtras sets that only from a
                        // non-null map. The put changes the caller's map before the listener
                        // receives it.
                        extras.put("quickAuthDataKeyName", "dataFido2"); //default key name
                    }
                }
                OperationResultListener listener = OperationResultListener.getInstance(mContext);
                listener.onComplete(OperationResultListener.ListenerOperationType.REG, opData, extras);
            }
            else {
                //in case we made only a policy check
                //return the additional data from the client
                if (authenticationData.additionalData != null) {
                    // A policy check returns a fresh object holding only the client's additional
                    // data, without calling the listener.
                    AuthenticationData result1 = new AuthenticationData();
                    result1.additionalInfo = authenticationData.additionalData;

                    return result1;
                }
                // A policy check with no additional data from the client returns null.
                return null;
            }
        }
        catch (AppSDKException e) {
            // restResponse is null when the failure came before the init reply was parsed.
            if (restResponse != null) {
                ErrorInfoHelper.setCorrelationID(e, restResponse.id);
            }
            // operation may still be null here; see where it is first assigned.
            ErrorInfoHelper.setOperationType(e, operation);
            OperationResultListener listener = OperationResultListener.getInstance(mContext);
            listener.onFailure(OperationResultListener.ListenerOperationType.REG, e, extras);
            throw e;
        }
        finally {
            // Runs on success, on failure and on the policy-check returns, so the lock never stays
            // held after this method exits.
            KeyLock.getInstance().unlock();
        }
        return result;
    }

    /**
     * Deletes one registration by handle, or with a null or empty handle sends the request without
     * one. The client's DELETE_REG message goes to the registration server, and the reply must
     * carry both a status code and a message. The user-not-found status maps to its own result
     * type. On the success status the client processes the message, and NOT_INSTALLED from that
     * step is ignored. Any other status gives SERVER_ERROR.
     */
    private void sendDeleteRegistration(ActivityProxy proxy, SessionData sessionData, String handle, HashMap<String, String> extras) {
        RestResponse response = null;
        try {
            boolean checkPolicy = false;
            AppSDK2.RPData rpData = buildRpData(proxy, checkPolicy, mAppSdkPlusConfig.remote, extras);

            // The request and params are built before the client runs, and setRequest fills in the
            // client message afterwards.
            RestRequest restFinishRequestReq = new RestRequest()
                    .setOperation(OperationType.DELETE_REG)
                    .setCorrelationId(getCorrelationID(extras));
            RestParams restParams = new RestParams()
                    .setServerUrl(mAppSdkPlusConfig.regServerURL)
                    .setSessionData(sessionData)
                    .setSessionKeys(mSessionKeys)
                    .setExtras(extras);

            // 1. Client Call to authenticator
            String reqMsg = clientApi.runOperation(AppSDK2.Operation.DELETE_REG, rpData);
            restFinishRequestReq.setRequest(reqMsg);
            // Example: deleteRegistration rejects "" itself, so only deleteAllRegistrations, which
            // passes null, reaches the else branch.
            if ((handle != null) && (!handle.isEmpty())) {
                restFinishRequestReq.setHandle(handle);
            }
            else {
                // With ProtocolType.BOTH no protocol family is set, so the request is not limited
                // to one family.
                if (!mAppSdkPlusConfig.protocolType.equals(ProtocolType.BOTH)) {
                    restFinishRequestReq.setProtocolFamily(mAppSdkPlusConfig.protocolType.protocolName());
                }
            }

            JsonObject request = restFinishRequestReq.toJSON();
            // 2. Server Call to authenticator
            JsonObject deleteRegResponse = mRestClient.sendRequest(request, restParams);
            response = RestResponse.fromJSON(deleteRegResponse);

            // 3. Client Call to authenticator
            //Verify get status code from reg
            String statusCode = response.statusCode;
            String responseData = response.message;

            // Example: status present with a null message gives INVALID_SERVER_RESPONSE, as does a
            // null status.
            if (statusCode == null || responseData == null) {
                throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE);
            }

            // Checked before the success test so this status gets its own result type instead of
            // SERVER_ERROR.
            if (statusCode.equals(RestResponse.SERVER_USER_NOT_FOUND)) {
                throw new AppSDKException(ResultType.SERVER_USER_NOT_FOUND);
            }
            //if status code is not success throw server exception
            if (response.statusCode.equals(RestResponse.SERVER_SUCCESS)) {
                try {
                    clientApi.processResponse(response.message, rpData);
                }
                catch (AppSDKException e) {
                    //pass not installed errors
                    if (!e.getResultType().equals(ResultType.NOT_INSTALLED)) {
                        throw e;
                    }
                }
            }
            else {
                throw new AppSDKException(ResultType.SERVER_ERROR);
            }
            IOperationResultListener.OperationData opData = new IOperationResultListener.OperationData();
            // handle is null on the delete-all path, so the listener receives no handle then.
            opData.handle = handle;
            OperationResultListener listener = OperationResultListener.getInstance(mContext);
            listener.onComplete(OperationResultListener.ListenerOperationType.DELETE_REG, opData, extras);
        }
        catch (AppSDKException e) {
            // response stays null if the client or REST call failed before the reply was parsed.
            if (response != null) {
                ErrorInfoHelper.setCorrelationID(e, response.id);
            }
            ErrorInfoHelper.setOperationType(e, OperationType.DELETE_REG);
            OperationResultListener listener = OperationResultListener.getInstance(mContext);
            listener.onFailure(OperationResultListener.ListenerOperationType.DELETE_REG, e, extras);
            throw e;
        }
    }

    /**
     * The client's AUTH message, when there is one, goes to the auth server as INIT_AUTH, and the
     * reply's message goes back to the client under KeyLock. A policy check returns null at that
     * point. Otherwise the client's output is sent as FINISH_AUTH to the reply's decoded return
     * URL or the configured auth URL, along with the init reply's additional data, TLS certificate
     * and state cookie. On success it builds the result, records AUTH_TIME and notifies the
     * listener. Failures bump the counter for the stage reached, are reported and are rethrown.
     */
    private AuthenticationData performAuthentication(SessionData sessionData, String transactionId, AppSDK2.RPData rpData, HashMap<String, String> extras) {
        AuthenticationData result = new AuthenticationData();
        String additionalData = null;
        String responseData = null;
        String reqMsg;
        String statusCode;
        OperationType operation = null;
        ResultType resRestResult;
        // Starting with empty instances lets the finish step read returnURL, and the catch read
        // id, when reqMsg is null and no init request is sent.
        RestResponse restResponse = new RestResponse();
        RestParams restParam = new RestParams();
        if (!rpData.checkPolicy) {
            // AUTH_TIME is started only for a real authentication, but finally ends it in every
            // case.
            metrics.startTimer(AUTH_TIME);
        }
        try {
            // 1. Init Auth
            reqMsg = clientApi.runOperation(AppSDK2.Operation.AUTH, rpData);
            // With no client message the init server step is skipped and processResponse receives
            // null. operation also stays null until the finish step.
            if (reqMsg == null) {
                responseData = null;
            }
            else {
                operation = OperationType.INIT_AUTH;
                //2. Call to server, Call to Client if required.
                JsonObject restRequest = new RestRequest()
                        .setOperation(operation)
                        .setRequest(reqMsg)
                        .setTransactionId(transactionId)
                        .setCorrelationId(getCorrelationID(extras))
                        .toJSON();
                // restParam is replaced so its TLS certificate, state cookie and channel bindings
                // reflect the init send.
                restParam = new RestParams()
                        .setServerUrl(mAppSdkPlusConfig.authServerURL)
                        .setSessionData(sessionData)
                        .setSessionKeys(mSessionKeys)
                        .setExtras(extras);

                // The init timer wraps only the network call and is recorded only outside policy
                // checks.
                if (!rpData.checkPolicy) {
                    metrics.startTimer(INIT_AUTH_TIME);
                }
                JsonObject restInitAuthResponseMsg = mRestClient.sendRequest(restRequest, restParam);
                if (!rpData.checkPolicy) {
                    metrics.updateMetricTime(mContext, INIT_AUTH_TIME);
                }

                restResponse = RestResponse.fromJSON(restInitAuthResponseMsg);

                resRestResult = restResponse.getResultType();
                // A failed init result keeps the server's own result type along with its status
                // code and error info.
                if (resRestResult != ResultType.SUCCESS) {
                    AppSDKException error = new AppSDKException(resRestResult);
                    ErrorInfoHelper.setServerStatusCode(error, restResponse.statusCode);
                    ErrorInfoHelper.setAdditionalErrorInfo(error, restResponse.additionalErrorInfo);
                    throw error;
                }
                responseData = restResponse.message;

                // A SUCCESS reply without a message is rejected, because the client needs it to
                // continue.
                if (responseData == null) {
                    throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE);
                }
                // Existing bindings are kept when the init params hold none.
                if (restParam.getChannelBindings() != null) {
                    rpData.channelBindings = restParam.getChannelBindings();
                }
            }

            // 4. Lock before call to authenticator
            if (!rpData.checkPolicy) {
                // The lock is activated only for a real authentication; finally releases it either
                // way.
                KeyLock.getInstance().activate();
            }
            //5. Process Init Auth
            AppSDK2.ResponseData authenticationData = clientApi.processResponse(responseData, rpData);
            // responseData now holds the client's output, which becomes the finish request body.
            responseData = authenticationData.message;

            // the lock is released and the timers ended in the finally block
            if (rpData.checkPolicy) {
                return null;
            }

            // additionalData comes only from a real init reply, so it stays null when the init
            // step was skipped.
            if (reqMsg != null) {
                additionalData = restResponse.additionalData; //get from first (init) request and provide to finish
            }

            // Get Server Url from response if needed
            String tlsCert=null;
            List<String> stateCookie=null;
            // The TLS certificate and state cookie from the init params are carried into the
            // finish params; both stay null when no init request was sent.
            if(reqMsg !=null){
                tlsCert = restParam.getTlsCert();
                stateCookie = restParam.getStateCookie();
            }
            String finishAuthUrl;
            try {
                // The return URL arrives percent-encoded and is decoded as UTF-8. For example,
                // "a%2Fb" becomes "a/b", and a "+" becomes a space.
                finishAuthUrl = restResponse.returnURL != null ?
                        URLDecoder.decode(restResponse.returnURL, "UTF-8") : null;
            }
            catch (UnsupportedEncodingException e) {
                throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE, e);
            }

            // A missing or empty return URL falls back to the configured auth server URL.
            if ((finishAuthUrl == null) || (finishAuthUrl.isEmpty())) {
                finishAuthUrl = mAppSdkPlusConfig.authServerURL;
            }

            //6. Finish Auth or send the data to the server
            operation = OperationType.FINISH_AUTH;
            // operation is FINISH_AUTH from here, so later failures count as INVALID_FINISH_AUTH.
            // Unlike the init request, no correlation id is set.
            JsonObject restFinishAuthRequest = new RestRequest()
                    .setOperation(operation)
                    .setRequest(responseData)
                    .setAdditionalData(additionalData)
                    .setTransactionId(transactionId)
                    .toJSON();

            RestParams restFinAuth = new RestParams()
                    .setServerUrl(finishAuthUrl)
                    .setSessionData(sessionData)
                    .setSessionKeys(mSessionKeys)
                    .setStateCookie(stateCookie)
                    .setTlsCert(tlsCert)
                    .setExtras(extras);

            // This point is reached only outside policy checks, so the finish timer needs no
            // checkPolicy guard.
            metrics.startTimer(FINISH_AUTH_TIME);
            restResponse = RestResponse.fromJSON(mRestClient.sendRequest(restFinishAuthRequest, restFinAuth));
            metrics.updateMetricTime(mContext, FINISH_AUTH_TIME);
            responseData = restResponse.message;
            // The bindings are replaced with whatever the finish params hold, without the null
            // check used after the init step.
            if (responseData != null) {
                rpData.channelBindings = restFinAuth.getChannelBindings();
                clientApi.processResponse(responseData, rpData);
            }

            statusCode = restResponse.statusCode;
            resRestResult = restResponse.getResultType();
            // As in registration, the client processed any finish message before this check, and a
            // security-exception status adds the computed facet id.
            if (resRestResult != ResultType.SUCCESS) {
                AppSDKException error = new AppSDKException(resRestResult);

                //If status code for FacetID mismatch compute hash
                if (RestResponse.SERVER_SECURITY_EXCEPTION.equals(statusCode)) {
                    String facetId = computeFacetId();
                    ErrorInfoHelper.setFacetId(error, facetId);
                }
                ErrorInfoHelper.setServerStatusCode(error, statusCode);
                ErrorInfoHelper.setAdditionalErrorInfo(error, restResponse.additionalErrorInfo);
                throw error;
            }

            // quick data is parsed only when it was requested and the finish reply carried a
            // message.
            if (rpData.quickData != null && responseData != null) {
                result.quickData = QuickData.fromServer(responseData, mContext);
            }
            result.sessionData = restFinAuth.getSessionData();
            result.additionalInfo = restResponse.additionalInfo;
            //update the client result map with the server user name result if needed
            if (restResponse.userName != null) {
                // profileData is created only when the server returns a user name, and is
                // otherwise left as AuthenticationData initialises it.
                result.profileData = new HashMap<String, String>();
                result.profileData.put("userName", restResponse.userName);
            }
            // AUTH_TIME is recorded only on this success path; on failure, finally just ends the
            // timer.
            metrics.updateMetricTime(mContext, AUTH_TIME);
            IOperationResultListener.OperationData opData = new IOperationResultListener.OperationData();
            opData.protocolFamily = (authenticationData.protocolFamily).protocolName();
            opData.additionalInfo = result.additionalInfo;
            opData.quickData = result.quickData;
            opData.username = restResponse.userName;
            OperationResultListener listener = OperationResultListener.getInstance(mContext);
            listener.onComplete(OperationResultListener.ListenerOperationType.AUTH, opData, extras);
        }
        catch (AppSDKException e) {
            // Example: a bad finish reply gives operation FINISH_AUTH and bumps only
            // INVALID_FINISH_AUTH. A client failure before init leaves operation null and bumps
            // neither counter.
            if (operation == OperationType.INIT_AUTH) {
                metrics.updateMetric(mContext, INVALID_INIT_AUTH);
            }
            if (operation == OperationType.FINISH_AUTH) {
                metrics.updateMetric(mContext, INVALID_FINISH_AUTH);
            }
            ErrorInfoHelper.setOperationType(e, operation);
            if (restResponse != null) {
                ErrorInfoHelper.setCorrelationID(e, restResponse.id);
            }
            OperationResultListener listener = OperationResultListener.getInstance(mContext);
            listener.onFailure(OperationResultListener.ListenerOperationType.AUTH, e, extras);
            throw e;
        }
        finally {
            // All three timers are ended here whether or not they were started, on success,
            // failure and the policy-check return alike.
            KeyLock.getInstance().unlock();
            metrics.endTimer(INIT_AUTH_TIME);
            metrics.endTimer(FINISH_AUTH_TIME);
            metrics.endTimer(AUTH_TIME);
        }
        return result;
    }

    /**
     * UAF uses a SHA-1 facet id and FIDO2 a SHA-256 one. Any other protocol type, such as BOTH,
     * yields null, which is then attached to the error as is.
     */
    private String computeFacetId() {
        String facetId = null;
        switch (mAppSdkPlusConfig.protocolType) {
            case UAF:
                facetId = AppUtils.computeFacetID(mContext, null, AppUtils.Algorithm.SHA1);
                break;
            case FIDO2:
                facetId = AppUtils.computeFacetID(mContext, null, AppUtils.Algorithm.SHA256);
                break;
        }
        return facetId;
    }

    /**
     * @return the active username
     */
    public static String getActiveUser() {
        return activeUser;
    }

    /**
     * Set currently active username
     *
     * @param username the currently used username
     */
    public static void setActiveUser(String username) {
        activeUser = username;
    }

    /**
     * Returns the config reference held by the base class, so changes made through it are seen by
     * later calls on this instance.
     */
    public AppSdkPlusConfig getAppSdkPlusConfig() {
        return mAppSdkPlusConfig;
    }
}
