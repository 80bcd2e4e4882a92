/*
 * Builds and answers the client side of FIDO registration, authentication, out-of-band and
 * deregistration exchanges, handing the protocol work to an IAppSDK chosen by ProtocolType.
 * initOperation gathers device, app, advertised protocols and init-phase extensions into a Message
 * and returns it as URL-safe Base64 JSON. process decodes a server Message of the same form and
 * picks the protocol SDK from its protocol field. It then runs finish-phase extensions, feeds a
 * FidoIn to that SDK and wraps the FidoOut into an encoded reply inside ResponseData. RPData
 * carries the caller's options and any ActivityProxy it creates itself, which finishActivity
 * releases. Static state shared by all instances counts overlapping REG/AUTH work and toggles OOB
 * auto-start around init processing.
 */
package com.dorrotro.android.client.appsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;
import com.dorrotro.android.client.appsdk.jsonapi.App;
import com.dorrotro.android.client.appsdk.jsonapi.Device;
import com.dorrotro.android.client.appsdk.jsonapi.DiscoveryInfo;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.appsdk.jsonapi.Notify;
import com.dorrotro.android.client.appsdk.jsonapi.Protocol;
import com.dorrotro.android.client.appsdk.jsonapi.ProtocolMessage;
import com.dorrotro.android.client.appsdk.jsonapi.QuickAuthData;
import com.dorrotro.android.client.appsdk.jsonapi.QuickData;
import com.dorrotro.android.client.appsdk.jsonapi.Sdk;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.extension.ExtensionLoader;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.MobileServicesAvailabilityChecker;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.uaf.extensions.ExtensionList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class to initialize various SDK protocols and use them
 */
public class AppSDK2 {

    // Operation processing metric names
    public static final String CLIENT_PROCESS_TIME = "clientProcessTime";
    /**
     * The CLIENT_PROCESS_TIME timer is started by process for non-policy calls and ended in its
     * finally block. It is recorded only for auth inits. INVALID_CLIENT_PROCESS is counted each
     * time process catches an AppSDKException.
     */
    public static final String INVALID_CLIENT_PROCESS = "invalidClientProcess";

    /**
     * Static, so it counts across every AppSDK2 instance. It covers running REG/AUTH initOperation
     * calls and INIT_REG/INIT_AUTH process calls. A count above 1 only logs a warning and nothing
     * is blocked. Every increment is paired with a decrement in a finally block.
     */
    private static final AtomicInteger ongoingOperations = new AtomicInteger(0);
    /**
     * Read through isOobAutoStartEnabled. process sets it to false during non-policy
     * INIT_REG/INIT_AUTH handling and to true in its finally block, whatever value it had before.
     */
    private static boolean oobAutoStart = true;

    /**
     * Holds the application context, so an instance does not keep the Activity that was passed in
     * alive.
     */
    private final Context context;
    private final Tabulator tabulator = Tabulator.getInstance();
    /**
     * Selects which SDK the public helper methods initialize and which protocols buildMessage
     * advertises. process ignores it and uses the protocol named in the server message instead.
     */
    private ProtocolType protocolType = ProtocolType.UAF;

    /**
     * Creates an AppSDK2 instance using the default UAF protocol
     *
     * @param context
     */
    @Deprecated
    public AppSDK2(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates an AppSDK2 instance with the specified protocol
     *
     * @param context
     * @param protocolType
     */
    public AppSDK2(@NonNull Context context, ProtocolType protocolType) {
        this.context = context.getApplicationContext();
        this.protocolType = protocolType;
    }

    /**
     * Initializes protocol specific AppSDK instances
     */
    private IAppSDK initSdk(ProtocolType protocolType) {
        // Asks the factory for an SDK on every call and initializes it. Both SUCCESS and
        // ALREADY_INITIALIZED count as usable, so repeated calls are expected. Any other result
        // becomes an AppSDKException carrying that ResultType; callers either turn it into a
        // return value, swallow it, or let it propagate.
        IAppSDK appSDK = AppSDKFactory.createInstance(protocolType, context);
        ResultType result = appSDK.init(context);
        if ((result == ResultType.SUCCESS) || (result == ResultType.ALREADY_INITIALIZED)) {
            return appSDK;
        }
        throw new AppSDKException(result);
    }

    /**
     * @deprecated
     * Only the protocol type of the given SDK is used.
     */
    @Deprecated
    public AppSDK2 addAppSDK(@NonNull IAppSDK appSDK) {
        // Only the protocol type is kept. The passed instance is dropped, and later calls obtain
        // their own SDK through initSdk.
        protocolType = appSDK.getProtocolType();
        return this;
    }

    /**
     * @deprecated
     * use {@link #hasPlatformAuthenticator(ActivityProxy)}
     */
    @Deprecated
    public boolean hasPlatformAuthenticator(Activity activity) {
        // The proxy is created here and finished in the finally block, so it lives only for this
        // check, even when the check throws.
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(activity);
        try {
            return hasPlatformAuthenticator(activityProxy);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * Checks if a platform authenticator is available on the device
     * @param activityProxy proxy of the caller activity
     * @return true if a non roaming authenticator is available
     */
    public boolean hasPlatformAuthenticator(ActivityProxy activityProxy) {
        try {
            IAppSDK appSDK = initSdk(protocolType);
            return appSDK.hasPlatformAuthenticator(activityProxy);
        } catch (AppSDKException e) {
            // An SDK that cannot initialize is reported as having no platform authenticator rather
            // than as an error.
            return false;
        }
    }

    /**
     * Returns the device id
     */
    public String getDeviceId() {
        return new DeviceIDUtil(context).getDeviceId();
    }

    /**
     * Sets a custom device id
     */
    public void setDeviceId(String deviceId) {
        DeviceIDUtil.setCustomDeviceID(deviceId);
    }


    /**
     * @deprecated
     * use {@link #checkAuthPossible(ActivityProxy, String)}
     */
    @Deprecated
    public ResultType checkAuthPossible(Activity activity, String appId) {
        // Forwards with a null userName; the temporary proxy is finished whether or not the check
        // throws.
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try{
            return checkAuthPossible(proxy, appId, null);
        } finally {
            proxy.finish();
        }
    }

    /**
     * Checks if an AppSDK Authprocess is possible or not.
     *
     * @param activityProxy proxy of the caller activity
     * @param appId AppId
     * @return ResultType
     */
    public ResultType checkAuthPossible(ActivityProxy activityProxy, String appId) {
        return checkAuthPossible(activityProxy, appId, null);
    }

    /**
     * @deprecated
     * use {@link #checkAuthPossible(ActivityProxy, String, String)}
     */
    @Deprecated
    public ResultType checkAuthPossible(Activity activity, String appId, String userName) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try{
            return checkAuthPossible(proxy, appId, userName);
        } finally {
            proxy.finish();
        }
    }

    /**
     * Checks if an AppSDK Authprocess is possible or not.
     *
     * @param activityProxy proxy of the caller activity
     * @param appId AppId
     * @param userName UserName
     * @return ResultType
     */
    public ResultType checkAuthPossible(ActivityProxy activityProxy, String appId, String userName) {
        try{
            // An initialization failure is logged and its own ResultType is returned, so the
            // caller learns why the SDK could not start instead of receiving an exception.
            IAppSDK appSDK = initSdk(protocolType);
            return appSDK.checkAuthPossible(activityProxy, appId, userName);
        } catch (AppSDKException e) {
            Logger.e("AppSDK2", "Error initializing Proxy", e);
            return e.getResultType();
        }
    }

    /**
     * @deprecated
     * use {@link #discover(ActivityProxy)}
     */
    @Deprecated
    public JSONObject discover(Activity activity) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try{
            return discover(proxy);
        } finally {
            proxy.finish();
        }
    }

    /**
     * The Discover operation provides the capabilities of the FIDO UAF client / AppSDK
     * as a JSONObject representing the response data from the FIDO UAF client.
     *
     * @param activityProxy proxy of the caller activity
     * @return A JSONObject containing a valid JSON response from FIDO client, or null
     */
    public JSONObject discover(ActivityProxy activityProxy) {
        IAppSDK sdk;
        try {
            sdk = initSdk(protocolType);
        } catch (AppSDKException e) {
            // Returns null when the SDK for the configured protocol cannot be initialized.
            return null;
        }
        // Only a UAF SDK is asked for DISCOVER. Every other protocol type, and any non-SUCCESS
        // status, falls through to the null return.
        switch (sdk.getProtocolType()) {
            case UAF:
                FidoIn appSDKIN = new FidoIn();
                appSDKIN.uafIntent = "DISCOVER";
                appSDKIN.setCallerActivityProxy(activityProxy);
                FidoOut appSDKOUT = sdk.process(appSDKIN);
                if (appSDKOUT.fidoStatus == ResultType.SUCCESS) {
                    try {
                        return new JSONObject(appSDKOUT.discoveryData);
                    } catch (JSONException e) {
                        // Discovery data that is not valid JSON is not reported as null; it is
                        // thrown as an AppSDKException with FAILURE.
                        throw new AppSDKException(ResultType.FAILURE, "Invalid Discovery Data", e);
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public void cancel() {
    }

    /**
     * @deprecated
     * use {@link #clearLocalRegistrations(ActivityProxy, String, String)}
     */
    @Deprecated
    public void clearLocalRegistrations(Activity activity, String appId, String aaid) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try{
            clearLocalRegistrations(proxy, appId, aaid);
        } finally {
            proxy.finish();
        }
    }

    /**
     * Clears the local UAF registrations/DB of the SDK. This will not delete any registrations on the server.
     *
     * @param activityProxy proxy of the caller activity
     * @param appId AppId to be used
     * @param aaid aaid to be deregistered
     */
    public void clearLocalRegistrations(ActivityProxy activityProxy, String appId, String aaid) {
        // A null appId only logs an error and returns. A null aaid is allowed and becomes an empty
        // string in the Dereg request.
        if (appId == null) {
            Logger.e("AppSDK2", "AppId is set null");
            return;
        }

        AppSDK2.RPData rpData = new AppSDK2.RPData();
        rpData.setCallerActivityProxy(activityProxy);
        // With checkPolicy false, process starts the client timer. It still skips the extension
        // run, because the message operation is DELETE_REG.
        rpData.setCheckPolicy(false);

        // These are the same four null-valued channel binding keys that the RPData constructor
        // already sets.
        HashMap<String, String> binding = new HashMap<String, String>();
        binding.put("serverEndPoint", null);
        binding.put("tlsServerCertificate", null);
        binding.put("cid_pubkey", null);
        binding.put("tlsUnique", null);
        rpData.channelBindings = binding;
        // Runs the init path for DELETE_REG. When no protocol SDK can be listed, DELETE_REG is
        // given a UAF 1.0 entry instead of NOT_INSTALLED, so deregistration can go ahead.
        initOperation(AppSDK2.Operation.DELETE_REG, rpData);

        // Builds by hand a server-style Message with one uaf_1.0 protocolMessage. That message
        // holds a UAF Dereg request for appId and aaid with an empty keyID. The inner request is
        // itself a JSON string, so its quotes are escaped twice. For example, appId "app1" and
        // aaid "ABCD#0001" give header appID "app1" and authenticator aaid "ABCD#0001".
        String fidoMessage = String.format("{\"protocolMessages\":[{\"protocol\":\"uaf_1.0\",\"protocolMessage\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Dereg\\\",\\\"appID\\\":\\\"%s\\\"},\\\"authenticators\\\":[{\\\"aaid\\\":\\\"%s\\\",\\\"keyID\\\":\\\"\\\"}]}]\"}],\"version\":\"1.0\",\"operation\":\"DELETE_REG\",\"protocol\":\"uaf_1.0\"}", appId, aaid == null ? "" : aaid);

        // Encoded as URL-safe Base64 without line wrapping, the form process decodes. process then
        // reads operation DELETE_REG and walks the protocolMessages list.
        String encodedServerMessage = new String(Base64.encode(fidoMessage.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP), Charsets.utf8Charset);
        process(rpData, encodedServerMessage);
    }

    /**
     * @deprecated
     * use {@link #autoSetSignature(ActivityProxy, String)}
     */
    @Deprecated
    public void autoSetSignature(Activity activity, String appID) {
        // Deprecated Activity overloads all go through autoSetSignatureForActivity, which creates
        // and finishes a temporary proxy.
        autoSetSignatureForActivity(activity, appID, null, null);
    }

    /**
     * Sets the signature for the given AppId through the protocol SDK.
     *
     * @param activityProxy proxy of the caller activity
     * @param appID AppId to be used
     */
    public void autoSetSignature(ActivityProxy activityProxy, String appID) {
        autoSetSignature(activityProxy, appID, null, null);
    }

    /**
     * @deprecated
     * use {@link #autoSetSignature(ActivityProxy, String, String)}
     */
    @Deprecated
    public void autoSetSignature(Activity activity, String appID, String aaid) {
        autoSetSignatureForActivity(activity, appID, aaid, null);
    }

    /**
     * Sets the signature for the given AppId through the protocol SDK.
     *
     * @param activityProxy proxy of the caller activity
     * @param appID AppId to be used
     * @param aaid aaid to be used
     */
    public void autoSetSignature(ActivityProxy activityProxy, String appID, String aaid) {
        autoSetSignature(activityProxy, appID, aaid, null);
    }

    /**
     * @deprecated
     * use {@link #autoSetSignature(ActivityProxy, String, String, String[])}
     */
    @Deprecated
    public void autoSetSignature(Activity activity, String appID, String aaid, String[] acceptableAppFacets) {
        autoSetSignatureForActivity(activity, appID, aaid, acceptableAppFacets);
    }

    /**
     * Sets the signature for the given AppId through the protocol SDK.
     * Initialization errors are logged only.
     *
     * @param activityProxy proxy of the caller activity
     * @param appID AppId to be used
     * @param userName UserName to be used
     * @param acceptableAppFacets Acceptable App Facets to be used
     */
    public void autoSetSignature(ActivityProxy activityProxy, String appID, String userName, String[] acceptableAppFacets) {
        try {
            IAppSDK sdk = initSdk(protocolType);
            // An AppSDKException from either initialization or the signature call itself is caught
            // and logged; nothing is returned to the caller.
            sdk.autoSetSignature(activityProxy, appID, userName, acceptableAppFacets);
        } catch (AppSDKException e) {
            Logger.e("AppSDK2", "Error initializing Proxy", e);
        }
    }

    /**
     * Wraps the Activity in a proxy that is finished afterwards. The aaid argument is passed into
     * the userName position of autoSetSignature.
     */
    private void autoSetSignatureForActivity(Activity activity, String appID, String aaid, String[] acceptableAppFacets) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            autoSetSignature(proxy, appID, aaid, acceptableAppFacets);
        } finally {
            proxy.finish();
        }
    }

    /**
     * Builds the encoded initial client message for the given operation.
     *
     * @param operation - operations like Reg, Auth, Trasact, Dereg
     * @param rpData - data related to the operation initiated
     * @return - {@link ResponseData}
     */
    public ResponseData initOperation(Operation operation, RPData rpData) {
        // Records whether this call incremented the shared counter, so the finally block
        // decrements only what was added here.
        boolean trackOngoingOp = false;
        ResponseData responseData = new ResponseData();

        try {
            Logger.i("AppSDK2", "Init called for operation: " + operation.name());

            // Do not track sessions for (errors)processing of Check Policy.
            if (!rpData.checkPolicy && (operation.equals(Operation.REG) || operation.equals(Operation.AUTH))) {
                // CHECK_* operations, OOB operations, deregistration and the remaining Operation
                // values are never counted.
                trackOngoingOp = true;
                int ongoing = ongoingOperations.incrementAndGet();
                if (ongoing > 1) {
                    Logger.w("AppSDK2", "Overlapping Init. Ongoing operations: " + ongoing);
                }
            }

            // OOB operations need OOBData whose code matches the requested type. For example,
            // OOBData "r|t1" parses to OOB_REG, so it passes for OOB_REG and fails for OOB_AUTH.
            // These IllegalArgumentExceptions are not caught here and reach the caller after the
            // finally block runs. A malformed code raises AppSDKException and is turned into
            // SERVER_ERROR.
            if (operation.equals(Operation.OOB_AUTH) || operation.equals(Operation.OOB_REG)) {
                if (rpData.OOBData == null) {
                    throw new IllegalArgumentException("OOB data not provided for OOB operation");
                }

                // The OOB data has to carry the requested operation
                if (!operation.equals(parseOobOperation(rpData.OOBData))) {
                    throw new IllegalArgumentException("OOB data operation code does not match requested operation type");
                }
            } else if (rpData.OOBData != null && !rpData.OOBData.isEmpty()) {
                // Non-OOB operations reject non-empty OOBData but accept null or an empty string.
                throw new IllegalArgumentException("OOB data should not be provided for non OOB operation");
            }

            // buildMessage may initialize SDKs and run UAF discovery through the caller proxy
            // before returning.
            Message message = buildMessage(operation, rpData);
            Logger.i("ConfigReporter", "DeviceInfo : " + message.device.info);

            // An empty protocol list with a real protocolType means no protocol SDK started or UAF
            // discovery failed. That case returns NOT_INSTALLED, except for DELETE_REG, which is
            // given UAF 1.0. With NEITHER the list is always empty and passes through unchanged.
            if ((message.sdk.protocols.isEmpty()) && (protocolType != ProtocolType.NEITHER)) {
                if (operation != Operation.DELETE_REG) {
                    responseData.status = ResultType.NOT_INSTALLED;
                    return responseData;
                }
                message.sdk.protocols.add(new Protocol(ProtocolType.UAF, "1.0")); //prevents from protocol based error.
            }

            // Only @Expose fields of Message are serialized here. process instead serializes its
            // reply with a plain Gson that has no such filter.
            String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(message, Message.class);
            String encodedServerMessage = new String(Base64.encode(json.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP), Charsets.utf8Charset);
            responseData.status = ResultType.SUCCESS;
            responseData.message = encodedServerMessage;
        } catch (AppSDKException e) {
            // Only AppSDKException is turned into a status; other exceptions propagate.
            // responseData is fresh at this point, so the exception's additional data is taken as
            // is.
            Logger.e("AppSDK2", e.getMessage());
            responseData.status = e.getResultType();
            if (e.getAdditionalData() != null) {
                if (responseData.additionalData == null) {
                    responseData.additionalData = e.getAdditionalData();
                } else {
                    responseData.additionalData.entrySet().addAll(e.getAdditionalData().entrySet());
                }
            }
        } finally {
            if (trackOngoingOp) {
                ongoingOperations.decrementAndGet();
            }
        }

        return responseData;
    }

    /**
     * Process method parses server messages and extracts fidoInput and calls UAF or FIDO client to process the message.
     * Multiprotocol AppSDK will analyze the message and select the right protocol(s) to process the server message.
     *
     * @param rpData - data related to the operation initiated
     * @param encodedServerMessage - encoded server message
     * @return - {@link ResponseData}
     */
    public ResponseData process(RPData rpData, String encodedServerMessage) {
        // Policy checks are not timed. The endTimer call in the finally block runs in every case.
        if (!rpData.checkPolicy) {
            tabulator.startTimer(CLIENT_PROCESS_TIME);
        }
        ResponseData responseData = new ResponseData();
        boolean trackOngoingOp = false;
        try {
            // server message can be missing only for QuickAuth
            if (encodedServerMessage == null || encodedServerMessage.isEmpty() || encodedServerMessage.equals("undefined")) {
                if (null == rpData.quickData) {
                    responseData.status = ResultType.INVALID_SERVER_RESPONSE;
                    return responseData;
                }

                // QuickAuth case
                encodedServerMessage = buildQuickAuthMessage(rpData);
            }

            final Message originRequest, receivedResponse;
            FidoIn fidoIn;
            // originRequest holds the decoded server message. receivedResponse is the reply under
            // construction, filled by extensions, prepareFidoInput and the operation switch in
            // turn.
            originRequest = new Message();
            receivedResponse = new Message();
            fidoIn = new FidoIn();

            // Decodes URL-safe Base64 to UTF-8 JSON and parses it into a Message whose fields copy
            // moves into originRequest. Bad Base64 or JSON raises a library exception that is not
            // an AppSDKException, so it leaves this method.
            originRequest.copy(new Gson().fromJson(new String(Base64.decode(encodedServerMessage.getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset), Message.class));
            // The protocol family comes from the message, not from this instance's protocolType,
            // and picks the SDK used for the whole call. A failure to initialize that SDK becomes
            // the returned status.
            responseData.protocolFamily = ProtocolType.getByName(originRequest.protocol);
            IAppSDK appSDK = initSdk(responseData.protocolFamily);
            // A name outside Message.OperationID makes valueOf throw IllegalArgumentException,
            // which this method does not catch.
            Message.OperationID operation = Message.OperationID.valueOf(originRequest.operation);

            // Finish-phase extensions run over the server's extensions, and the processed ones are
            // written into receivedResponse.extensions. The run is skipped for policy checks and
            // deregistration.
            if (!rpData.checkPolicy && !operation.equals(Message.OperationID.DELETE_REG)) {
                List<Extension> extensionsList = originRequest.extensions;
                runExtensions(extensionsList == null ? new ExtensionList() : new ExtensionList(extensionsList), receivedResponse, IExtensionProcessor.ExtensionOpType.finish, rpData.getCallerActivityProxy(context));//receivedResponse extensions is output after processing input extensions - originRequest.
            }

            // Only non-policy INIT_REG and INIT_AUTH are counted and disable OOB auto-start; the
            // finally block undoes both.
            if (!rpData.checkPolicy && (operation.equals(Message.OperationID.INIT_REG) || operation.equals(Message.OperationID.INIT_AUTH))) {
                trackOngoingOp = true;
                int ongoing = ongoingOperations.incrementAndGet();
                if (ongoing > 1) {
                    Logger.w("AppSDK2", "Overlapping process. Ongoing operations: " + ongoing);
                }
                AppSDK2.enableOobAutoStart(false);
            }

            // Preset so prepareFidoInput can report NOT_COMPATIBLE by overwriting it. Any status
            // other than SUCCESS then stops processing.
            responseData.status = ResultType.SUCCESS;

            prepareFidoInput(rpData, originRequest, receivedResponse, fidoIn, responseData);
            if (responseData.status != ResultType.SUCCESS) {
                return responseData;
            }

            Logger.i("AppSDK2", "Processing " + operation);

            switch (operation) {
                case INIT_REG:
                case INIT_AUTH:
                case INIT_OOB_REG:
                case INIT_OOB_AUTH:
                    // Push registration ids are attached only for init operations and before the
                    // SDK runs.
                    attachPushNotifications(originRequest, receivedResponse);
                    // The SDK receives the server's protocolMessage as its request, and the server
                    // block is echoed back unchanged in the reply.
                    fidoIn.fidoRequest = originRequest.protocolMessage;
                    receivedResponse.server = originRequest.server;
                    FidoOut fidoOut;
                    fidoOut = appSDK.process(fidoIn);
                    // QuickAuth data enters the reply only when the caller supplied quickData and
                    // the SDK reports quick support. getQuickAuthData decides whether it is real
                    // or empty.
                    if (rpData.quickData != null && fidoOut.isQuickSupported) {
                        receivedResponse.quickAuthData = getQuickAuthData(operation, rpData);
                    }
                    responseData.status = fidoOut.fidoStatus;
                    responseData.isPlatformAuthenticator = fidoOut.isPlatformAuthenticator;
                    responseData.isSharedPasskey = fidoOut.isSharedPasskey;
                    responseData.subSystem = fidoOut.subSystem;
                    String responseParams = fidoOut.responseParams;
                    // When present, responseParams must be a JSON object string; it becomes
                    // additionalData.
                    if (responseParams != null) {
                        responseData.additionalData = JsonParser.parseString(responseParams).getAsJsonObject();
                    }
                    // A reply is built only on SUCCESS. The SDK response becomes protocolMessage,
                    // and receivedResponse is serialized and URL-safe Base64 encoded. On failure,
                    // message stays null and the SDK status is returned.
                    if (ResultType.SUCCESS.equals(fidoOut.fidoStatus)) {
                        responseData.device = new Device(rpData.getCallerActivityProxy(context));
                        receivedResponse.protocolMessage = fidoOut.fidoResponse;

                        String json = new Gson().toJson(receivedResponse, Message.class);

                        responseData.message = new String(Base64.encode(json.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP), Charsets.utf8Charset);
                    }
                    break;

                case FINISH_REG:
                case FINISH_AUTH:
                case FINISH_OOB_REG:
                case FINISH_OOB_AUTH:
                    // check for a new operation requested by the server
                    if (null != originRequest.server && null != originRequest.server.newOperation
                            && originRequest.server.newOperation.equals(Message.OperationID.DELETE_REG.name()) && null != originRequest.server.protocolMessage) {
                        Logger.i("AppSDK2", "Processing new operation " + Message.OperationID.DELETE_REG.name());
                        fidoIn.fidoRequest = originRequest.server.protocolMessage;
                        fidoOut = appSDK.process(fidoIn);
                        responseData.status = fidoOut.fidoStatus;
                        responseData.subSystem = fidoOut.subSystem;
                        break;
                    }

                    responseData.status = ResultType.SUCCESS;
                    break;

                case DELETE_REG:
                    // Each protocolMessage is processed in turn, with the intent chosen by SDK
                    // type. Status is preset to SUCCESS in every pass and replaced on failure, so
                    // status and subSystem come from the last message processed. A missing or
                    // empty list leaves the earlier SUCCESS.
                    List<ProtocolMessage> messages = originRequest.protocolMessages;
                    if ((messages != null) && (messages.size() > 0)) {
                        for (ProtocolMessage message : originRequest.protocolMessages) {
                            if (appSDK.getProtocolType()== ProtocolType.UAF) {
                                fidoIn.uafIntent = "UAF_OPERATION";
                            } else if (appSDK.getProtocolType() == ProtocolType.FIDO2) {
                                fidoIn.uafIntent = Message.OperationID.DELETE_REG.name();
                            }
                            fidoIn.fidoRequest = message.protocolMessage;
                            fidoOut = appSDK.process(fidoIn);
                            responseData.status = ResultType.SUCCESS;
                            responseData.subSystem = fidoOut.subSystem;
                            if (!fidoOut.fidoStatus.equals(ResultType.SUCCESS)) {
                                responseData.status = fidoOut.fidoStatus;
                            }
                        }
                    }
                    break;
                default:
                    // Any other operation id is rejected with an exception that this method does
                    // not catch.
                    throw new IllegalArgumentException("Operation id " + operation + " is not supported");
            }

            // The client process time metric is updated only for non-policy INIT_AUTH and
            // INIT_OOB_AUTH.
            if (!rpData.checkPolicy && (operation == Message.OperationID.INIT_AUTH || operation == Message.OperationID.INIT_OOB_AUTH)) {
                tabulator.updateMetricTime(context, CLIENT_PROCESS_TIME);
            }
            // Releases a proxy that RPData created itself; a proxy supplied by the caller is left
            // alone.
            rpData.finishActivity();
        } catch (AppSDKException e) {
            Logger.e("AppSDK2", e.getMessage());
            // An AppSDKException from SDK setup, input checks, QuickAuth building or the SDK is
            // counted as an invalid client process and becomes the status, with its additional
            // data attached.
            tabulator.updateMetric(context, INVALID_CLIENT_PROCESS);
            responseData.status = e.getResultType();
            if (e.getAdditionalData() != null) {
                if (responseData.additionalData == null) {
                    responseData.additionalData = e.getAdditionalData();
                } else {
                    responseData.additionalData.entrySet().addAll(e.getAdditionalData().entrySet());
                }
            }
            rpData.finishActivity();
        } finally {
            tabulator.endTimer(CLIENT_PROCESS_TIME);
            // Undoes the counter and re-enables OOB auto-start only if this call disabled it.
            if (trackOngoingOp) {
                ongoingOperations.decrementAndGet();
                AppSDK2.enableOobAutoStart(true);
            }
        }
        return responseData;
    }

    private String buildQuickAuthMessage(RPData rpData) {

        QuickData quickData = rpData.quickData;
        // Called before the templates read quickData.quickAuthData.challenge.
        quickData.generateChallenge();
        Message message = new Message();
        message.operation = Message.OperationID.INIT_AUTH.toString();
        message.version = "1.0";
        try {
            // A null aaid selects a FIDO2 request, with appID as rpId and keyID as the only
            // allowed credential. Otherwise a UAF Auth request is built whose policy accepts only
            // that aaid and keyID. Both use version 1.0 and operation INIT_AUTH.
            if (null == quickData.aaid) {
                // FIDO2
                Protocol protocol = new Protocol(ProtocolType.FIDO2, "1.0");
                // process later maps this string back with ProtocolType.getByName to choose the
                // SDK.
                message.protocol = protocol.protocolVersion;
                message.protocolMessage = String.format("{\"options\":{\"challenge\":\"%s\",\"timeout\":300000,\"rpId\":\"%s\",\"allowCredentials\":[{\"type\":\"public-key\",\"id\":\"%s\"}],\"userVerification\":\"preferred\"}}",
                                                        quickData.quickAuthData.challenge, quickData.appID, quickData.keyID);
            } else {
                // UAF
                Protocol protocol = new Protocol(ProtocolType.UAF, "1.0");
                message.protocol = protocol.protocolVersion;
                message.protocolMessage = String.format("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\",\"appID\":\"%s\"},\"challenge\":\"%s\",\"policy\":{\"accepted\":[[{\"aaid\":[\"%s\"],\"keyIDs\":[\"%s\"]}]]}}]",
                                                        quickData.appID, quickData.quickAuthData.challenge, quickData.aaid, quickData.keyID);
            }
        } catch (IllegalArgumentException e) {
            // A failure while formatting or building the Protocol is rethrown as an
            // AppSDKException with FAILURE, so process reports it as a status.
            throw new AppSDKException(ResultType.FAILURE, "Problem occurred during server message generation", e);
        }

        // Encoded the same way as server messages, so process decodes it through its normal path.
        return Base64.encodeToString((new Gson().toJson(message)).getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP);
    }
    
    private void prepareFidoInput(RPData rpData, Message originRequest, Message receivedResponse, FidoIn fidoIn, ResponseData responseData) {

        // Only message version "1.0" is accepted. Any other version ends processing through the
        // NOT_COMPATIBLE status, not an exception.
        if (!originRequest.version.equals("1.0")) {
            responseData.status = ResultType.NOT_COMPATIBLE;
            return;
        }

        // Check server message integrity
        if (originRequest.operation == null || (originRequest.protocol == null && !originRequest.operation.equals(Operation.DELETE_REG.name()))) {
            // The operation is mandatory. The protocol may be absent only when the operation is
            // DELETE_REG.
            throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Operation or protocol is null");
        }

        // The reply header always carries version 1.0, this SDK's version and device data read
        // through the caller proxy.
        receivedResponse.version = "1.0";
        receivedResponse.sdk = new Sdk();
        receivedResponse.sdk.version = "9.1.0.872";
        receivedResponse.device = new Device(rpData.getCallerActivityProxy(context));

        // Remote operations describe the calling app behind the proxy; local ones describe this
        // app. The QR flag is copied in both cases.
        if (rpData.remote) {
            receivedResponse.app = new App().computeForCallingApp(rpData.getCallerActivityProxy(context)).setQrSupported(rpData.qrSupported);
        } else {
            receivedResponse.app = new App().computeForThisApp(context).setQrSupported(rpData.qrSupported);
        }

        // Copies the caller's options into fidoIn. Its extension list starts empty and is filled
        // with configured default extensions first, then RP extensions.
        fidoIn.channelBindings = rpData.channelBindings;
        fidoIn.checkPolicyOnly = rpData.checkPolicy;
        fidoIn.origin = rpData.origin;
        fidoIn.setCallerActivityProxy(rpData.getCallerActivityProxy(context));
        fidoIn.remote = rpData.remote;
        fidoIn.extensions = new ExtensionList();
        fidoIn.sharedPasskeyEnabled = rpData.sharedPasskeyEnabled;
        // Do not provide username if sharedPasskeyEnabled set true
        if (!fidoIn.sharedPasskeyEnabled) {
            fidoIn.userDisplayName = rpData.userDisplayName;
            fidoIn.userName = rpData.userName;
        } else {
            Logger.i("AppSDK2", "User sharedPasskeyEnabled set true no username will be provided to FIDO API");
        }

        fidoIn.regUsedOnThisDevice = originRequest.regUsedOnThisDevice;

        // When set, the defaultExtensions config must be a JSON array of objects with id, data and
        // fail_if_unknown.
        JsonElement defaultExtensions = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.defaultExtensions);
        if (defaultExtensions != null) {
            JsonArray extensions = defaultExtensions.getAsJsonArray();
            if (extensions.size() > 0) {
                addExtensions(fidoIn.extensions, extensions);
            }
        }

        if (rpData.extensions != null) {
            // RP extensions are converted through Gson into the same JSON shape, so one helper
            // adds both kinds.
            JsonArray extensions = new Gson().toJsonTree(rpData.extensions.getExtensions(), new TypeToken<ArrayList<IExtension>>() { }.getType()).getAsJsonArray();
            addExtensions(fidoIn.extensions, extensions);
        }

        // DELETE_REG stops here, leaving receivedResponse.protocol and fidoIn.uafIntent unset;
        // process sets the intent itself for UAF and FIDO2.
        if (originRequest.operation.equals(Operation.DELETE_REG.name())) {
            return;
        }

        receivedResponse.protocol = originRequest.protocol;

        // UAF uses a fixed intent, CHECK_POLICY for policy checks and UAF_OPERATION otherwise.
        // FIDO2 passes the operation name, for example INIT_AUTH, and NEITHER leaves the intent
        // unset.
        switch (ProtocolType.getByName(originRequest.protocol)) {
            case UAF:
                fidoIn.uafIntent = fidoIn.checkPolicyOnly ? "CHECK_POLICY" : "UAF_OPERATION";
                break;
            case FIDO2:
                fidoIn.uafIntent = originRequest.operation;
                break;
            case NEITHER:
                break;
            default:
                break;
        }
    }

    private void attachPushNotifications(Message originRequest, Message receivedResponse) {
        String senderID = null;

        // GMS is tried first and acts only when the server names a non-empty GCM sender id. HMS is
        // used only when GMS is unavailable, and it needs no sender id.
        if (MobileServicesAvailabilityChecker.isGMSAvailable(context)) {
            Notify.NotificationID notificationID = originRequest.notify != null ? originRequest.notify.gcm : null;
            if (notificationID != null) {
                senderID = notificationID.senderID;
            }

            if (senderID != null && senderID.length() != 0) {
                Class<?> pushNotificationsProcessorClass;
                try {
                    // The processor class is loaded by name, so the push library stays optional.
                    // Its absence only logs a warning, and the reply goes out without a notify
                    // block.
                    pushNotificationsProcessorClass = Class.forName("com.dorrotro.android.client.oobsdk.service.PushNotificationProcessor");
                } catch (ClassNotFoundException e) { //PN is not required - app will work without it
                    Logger.w("AppSDK2", "appsdk_fcm_push library is not added Firebase push notifications will not work", e);
                    return;
                }

                try {
                    // Reflection expects a public constructor taking Context and a
                    // getRegId(String) method. Failures other than a missing class are rethrown as
                    // RuntimeException, which leaves process uncaught.
                    Object pushNotificationsProcessorInstance = pushNotificationsProcessorClass.getConstructor(Context.class).newInstance(context);
                    Method getRegIdMethod = pushNotificationsProcessorClass.getMethod("getRegId", String.class);
                    String registrationId = (String) getRegIdMethod.invoke(pushNotificationsProcessorInstance, senderID);
                    // Only a non-empty registration id creates the notify.gcm block of the reply.
                    if (registrationId != null && !registrationId.isEmpty()) {
                        receivedResponse.notify = new Notify();
                        receivedResponse.notify.gcm = new Notify.NotificationID();
                        receivedResponse.notify.gcm.id = registrationId;
                    }
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException("Failed to get PN registration ID", e);
                }
            }
        } else if (MobileServicesAvailabilityChecker.isHMSAvailable(context)) {
            Class<?> pushNotificationsProcessorClass;
            try {
                pushNotificationsProcessorClass = Class.forName("com.dorrotro.android.client.appsdk.hmspush.PushNotificationProcessor");
            } catch (ClassNotFoundException e) { //PN is not required - app will work without it
                Logger.w("AppSDK2", "appsdk_hms_push library is not added Firebase push notifications will not work", e);
                return;
            }

            try {
                Object pushNotificationsProcessorInstance = pushNotificationsProcessorClass.getConstructor(Context.class).newInstance(context);
                // The HMS variant calls a no-argument getRegId and fills notify.hms instead.
                Method getRegIdMethod = pushNotificationsProcessorClass.getMethod("getRegId");
                String registrationId = (String) getRegIdMethod.invoke(pushNotificationsProcessorInstance);
                if (registrationId != null && !registrationId.isEmpty()) {
                    receivedResponse.notify = new Notify();
                    receivedResponse.notify.hms = new Notify.NotificationID();
                    receivedResponse.notify.hms.id = registrationId;
                }
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Failed to get PN registration ID", e);
            }
        }
    }

    private Message buildMessage(Operation operation, RPData rpData) {
        Message message;
        App app;
        Sdk sdk;

        message = new Message();
        // Same header as a process reply: version 1.0, the SDK version and device data from the
        // caller proxy.
        message.version = "1.0";
        sdk = new Sdk();
        sdk.version = "9.1.0.872";
        message.sdk = sdk;

        message.device = new Device(rpData.getCallerActivityProxy(context));
        // App data comes either from the calling app behind the proxy for remote operations or
        // from this app.
        app = new App().setQrSupported(rpData.qrSupported);
        message.app = app;
        if (rpData.remote) {
            message.app.computeForCallingApp(rpData.getCallerActivityProxy(context));
        } else {
            message.app.computeForThisApp(context);
        }

        // Init-phase extensions start from an empty list. Whatever the loaded processors fill with
        // data is copied into message.extensions.
        if (!rpData.checkPolicy && !operation.equals(Operation.DELETE_REG)) {
            runExtensions(new ExtensionList(), message, IExtensionProcessor.ExtensionOpType.init, rpData.getCallerActivityProxy(context));
        }

        // OOB data is passed through unchanged; initOperation has already checked it against the
        // operation.
        message.oobData = rpData.OOBData;

        // Each type in protocolType.getList() is advertised only if its SDK initializes. A UAF SDK
        // must also answer DISCOVER with SUCCESS and list at least one UAF version.
        if (protocolType != ProtocolType.NEITHER) {
            sdk = message.sdk;
            ArrayList<Protocol> protocols = new ArrayList<>();

            for (ProtocolType pt : protocolType.getList()) {
                IAppSDK appSDK;
                try {
                    appSDK = initSdk(pt);
                } catch (AppSDKException e) {
                    //skip SDKs that fail to initialize
                    continue;
                }

                Protocol protocol;

                switch (pt) {
                    case UAF:
                        /* Lets workout the UAF version by using Discovery data */
                        FidoIn appSDKIN = new FidoIn();
                        appSDKIN.uafIntent = "DISCOVER";
                        appSDKIN.setCallerActivityProxy(rpData.getCallerActivityProxy(context));
                        appSDKIN.remote = rpData.remote;
                        FidoOut appSDKOUT = appSDK.process(appSDKIN);

                        if (appSDKOUT.fidoStatus != ResultType.SUCCESS) {
                            continue;
                        }

                        DiscoveryInfo discoveryInfo = new Gson().fromJson(appSDKOUT.discoveryData, DiscoveryInfo.class);
                        if (discoveryInfo.supportedUAFVersions.isEmpty()) {
                            continue;
                        }

                        // With multiProtocolSupport enabled, all discovered UAF versions are
                        // advertised; otherwise only 1.0.
                        if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.multiProtocolSupport).getAsBoolean()) {
                            protocol = new Protocol(ProtocolType.UAF, discoveryInfo.supportedUAFVersions);
                        } else {
                            //Multi protocol support disabled - fall back to UAF 1.0
                            protocol = new Protocol(ProtocolType.UAF, "1.0");
                        }

                        // The discovery result is embedded in the protocol entry only when the
                        // caller requested it.
                        if (rpData.sendDiscoveryInfo) {
                            protocol.setDiscoveryInfo(discoveryInfo);
                        }

                        // Releases a proxy that RPData created for discovery. A later
                        // getCallerActivityProxy call would create a new one, which the call at
                        // the end of this method releases.
                        rpData.finishActivity(); //Discovery was done for UAF - finish now
                        break;
                    case FIDO2:
                        protocol = new Protocol(ProtocolType.FIDO2, "1.0");
                        break;
                    case NEITHER:
                        protocol = new Protocol(ProtocolType.NEITHER, "");
                        break;
                    default:
                        // Types outside the switch are skipped without an entry.
                        continue;
                }
                protocols.add(protocol);
            }
            sdk.protocols = protocols;
        } else {
            // NEITHER advertises no protocols; initOperation lets that empty list through.
            message.sdk.protocols = new ArrayList<>();
        }

        // finishActivity does nothing when RPData owns no proxy, so the repeat after a successful
        // UAF discovery has no effect.
        rpData.finishActivity(); //In case of Discovery failure. In case of success finish was already called for UAF

        return message;
    }

    private Operation parseOobOperation(String oobData) {
        Operation operation;

        /*
         Fields are separated by '|'. With exactly two fields the operation code
         is the first one, with more fields it is the second one.
        */
        String [] oobSplitData = oobData.split("\\|");
        String operationString;

        // For example, "a|t1" gives code "a", and "x|r|t1" takes "r" from the second field. "r|"
        // splits to a single field, because split drops trailing empties, and is rejected with
        // SERVER_ERROR, as is any string without a separator.
        if (oobSplitData.length == 2) {
            operationString = oobSplitData[0];
        } else if (oobSplitData.length > 2) {
            operationString = oobSplitData[1];
        } else {
            throw new AppSDKException(ResultType.SERVER_ERROR, "Invalid OOB data structure");
        }

        // Only "r" and "a" are known codes; any other code is a SERVER_ERROR.
        switch (operationString) {
            case "r":
                operation = Operation.OOB_REG;
                break;
            case "a":
                operation = Operation.OOB_AUTH;
                break;
            default:
                throw new AppSDKException(ResultType.SERVER_ERROR, "Not supported operation code in OOB data");
        }

        return operation;
    }

    private void addExtensions(IExtensionList extensionList, JsonArray extensionsToAdd) {
        // Each element must be an object with string id and data and a boolean fail_if_unknown. A
        // missing key makes get return null, so the chained call throws.
        for (int count = 0; count < extensionsToAdd.size(); count++) {
            JsonObject extObj = extensionsToAdd.get(count).getAsJsonObject();
            extensionList.addExtension(extObj.get("id").getAsString(), extObj.get("data").getAsString(), extObj.get("fail_if_unknown").getAsBoolean());
        }
    }

    private void runExtensions(ExtensionList extensionList, Message message, IExtensionProcessor.ExtensionOpType extensionOpType, ActivityProxy callerActivity) {
        // A new ExtensionManager over the loader's extensions runs start and then finish on the
        // same list and parameters. EXT_OP_TYPE tells the processors whether this is the init or
        // the finish phase.
        HashMap<IExtensionProcessor.ExtProcParamKey, String> extParam = new HashMap<>();
        extParam.put(IExtensionProcessor.ExtProcParamKey.EXT_OP_TYPE, extensionOpType.name());
        ExtensionLoader extensionLoader = ExtensionLoader.getInstance(context);
        ExtensionManager extensionManager = new ExtensionManager(extensionLoader.loadExtensions());
        extensionManager.start(extensionList, extParam, callerActivity);
        extensionManager.finish(extensionList, extParam);
        // Only extensions whose data is non-null count as processed and are appended to
        // message.extensions, which is created on first use.
        for (Extension extension : extensionList.getExtensions()) {
            if (extension.getData() != null) {//has been processed
                if (message.extensions == null) {
                    message.extensions = new ArrayList<>();
                }
                message.extensions.add(extension);
            }
        }
    }

    private QuickAuthData getQuickAuthData(Message.OperationID operationID, RPData rpData) {
        // Real QuickAuth data is returned only for auth inits with non-empty quickAuthData.
        // Registration inits and empty data get a new empty object instead of null.
        if ((operationID == Message.OperationID.INIT_AUTH || operationID == Message.OperationID.INIT_OOB_AUTH) && rpData.quickData.quickAuthData.isNotEmpty()) {
            return rpData.quickData.quickAuthData;
        }

        return new QuickAuthData();
    }

    public static class ResponseData {
        @Expose
        public ResultType status;
        @Expose
        public String message;
        @Expose
        public boolean isPlatformAuthenticator;
        @Expose
        public boolean isSharedPasskey;
        @Expose
        public Device device;
        @Expose
        public JsonObject additionalData;

        public AppSDKException.SubSystem subSystem;

        public ProtocolType protocolFamily;

        /**
         * Picks a display name for a new registration, reading the additionalData parameter rather
         * than the field. For a platform authenticator, a dorrotro.AuthenticatorInfo entry in exts
         * gives device.info plus the title from its JSON data. For example, info "DeviceX" with
         * data {"title":"Face"} gives "DeviceX Face". device must be set, which process does only
         * on success. Other cases fall back to configurable texts for shared passkeys, local
         * passkeys or security keys.
         */
        public String generateRegName(JsonObject additionalData, Context context) {
            if (isPlatformAuthenticator) {
                // check if device name extension is provided in extensions
                if (additionalData != null && additionalData.has("exts")) {
                    JsonArray exts = additionalData.getAsJsonArray("exts");
                    for(JsonElement ext : exts) {
                        JsonObject obj = ext.getAsJsonObject();
                        if (obj.get("id").getAsString().equals("dorrotro.AuthenticatorInfo")) {
                            return device.info + " " + new Gson().fromJson(obj.get("data").getAsString(), JsonObject.class).get("title").getAsString();
                        }
                    }
                }
                // create name
                if (isSharedPasskey) {
                    /* Passkey implementation in Google Password Manager */
                    return UiConfig.getText(context, UIConfigTags.LEVELS_FIDO_VIEW, "passkey_name_on_google_password_manager", R.string.nnl_passkey_name_on_google_password_manager);
                }
                /* Passkey implementation stored on the Android device */
                return UiConfig.getText(context, UIConfigTags.LEVELS_FIDO_VIEW, "passkey_name_on_local_android", R.string.nnl_passkey_name_on_local_android);
            }
            /* Passkey implementation using a roaming authenticator (i.e. security key) */
            return UiConfig.getText(context, UIConfigTags.LEVELS_FIDO_VIEW, "register_security_key_title", R.string.nnl_register_security_key_title);
        }
    }

   /**
    * Per-operation options from the relying-party app, passed to both initOperation and process.
    * When the caller supplies none, it also holds a lazily created ActivityProxy.
    */
   public static class RPData {
        @Expose
        public boolean checkPolicy;
        @Expose
        public Map<String, String> channelBindings;
        /**
         * If QuickAuth data is provided QuickAuth procedure will be started
         * If QuickAuth data is missing or null standard procedure will be started
         */
        public QuickData quickData;
        /**
         * Must be set, and match the operation, for OOB operations, and be null or empty
         * otherwise; its format is checked by parseOobOperation.
         */
        @Expose
        public String OOBData;
        @Expose
        public String origin;
        /**
         * Both user names are withheld from fidoIn when sharedPasskeyEnabled is true.
         */
        public String userDisplayName;
        public String userName;
        /**
         * Added to fidoIn after the configured default extensions.
         */
        public IExtensionList extensions;
        /**
         * Selects the calling app behind the proxy, instead of this app, for app data; it is also
         * passed on to fidoIn and to UAF discovery.
         */
        public boolean remote;
        /**
         * Will not provide username in fidoIn if sharedPasskeyEnabled set to true.
         */
        public boolean sharedPasskeyEnabled;
        /**
         * Set when a QR scanning fragment class is available
         */
        public boolean qrSupported;
        /**
         * Set only by the deprecated setCallerActivity; used to build a proxy when none was
         * supplied.
         */
        private Activity activity;
        private ActivityProxy callerActivityProxy;
        public boolean sendDiscoveryInfo = false;

        /**
         * True while there is no proxy or the caller supplied it, so finishActivity leaves it
         * alone. It is false only between a lazy creation in getCallerActivityProxy and the next
         * finishActivity.
         */
        private boolean ownsCallerProxy = true;

        public RPData() {
            // QR support is detected once, and the four channel binding keys are present with null
            // values from the start.
            detectQrSupport();
            resetChannelBindings();
        }

        private void resetChannelBindings() {
            channelBindings = new HashMap<>();
            channelBindings.put("serverEndPoint", null);
            channelBindings.put("tlsServerCertificate", null);
            channelBindings.put("cid_pubkey", null);
            channelBindings.put("tlsUnique", null);
        }

        private void detectQrSupport() {
            // True when either scanning fragment class can be loaded; the two names are tried in
            // this order.
            qrSupported = true;
            try {
                Class.forName("com.dorrotro.android.client.appsdk.hmsscan.ScanQRFragment");
            } catch (ClassNotFoundException e1) {
                /* fall-through */
                try {
                    Class.forName("com.dorrotro.android.client.oobsdk.vision.ScanQRFragment");
                } catch (ClassNotFoundException e2) {
                    qrSupported = false;
                }
            }
        }

        public ActivityProxy getCallerActivityProxy(Context context) {
            // A proxy set by the caller is returned as is. Otherwise one is built from the
            // Activity, or from the given context when no Activity is set, and reused until
            // finishActivity.
            if(callerActivityProxy == null){
                // A proxy created here has to be finished by finishActivity()
                ownsCallerProxy = false;
                callerActivityProxy = activity != null ? ActivityProxy.createFromActivity(activity) : ActivityProxy.createFromAppContext(context, false);
            }

            return callerActivityProxy;
        }

        /**
         * Finishes the ActivityProxy created by getCallerActivityProxy.  DO NOT finish passed proxy
         */
        public void finishActivity(){
            // Returns early for caller-supplied proxies. After finishing, the state is reset so
            // the next getCallerActivityProxy builds a fresh proxy.
            if (ownsCallerProxy) return;

            callerActivityProxy.finish();
            callerActivityProxy = null;
            ownsCallerProxy = true;
        }

        /**
         * @deprecated
         * use {@link #setCallerActivityProxy(ActivityProxy)}
         * @param activity
         * @return RPData
         */
        @Deprecated
        public RPData setCallerActivity(Activity activity) {
            this.activity = activity;

            return this;
        }

        /**
         * Sets activity proxy for RP data
         *
         * @param callerActivityProxy
         * @return RPData
         */
        public RPData setCallerActivityProxy(ActivityProxy callerActivityProxy) {
            // The caller keeps ownership only if this is set before getCallerActivityProxy has
            // created a proxy of its own.
            this.callerActivityProxy = callerActivityProxy;

            return this;
        }

        /**
         * Sets if operation is for policy checking
         *
         * @param checkPolicy
         * @return RPData
         */
        public RPData setCheckPolicy(boolean checkPolicy) {
            // Policy checks skip timing, counting, OOB auto-start toggling and extension runs, and
            // make UAF use the CHECK_POLICY intent.
            this.checkPolicy = checkPolicy;

            return this;
        }

        /**
         * Sets if operation is remote authentication or not
         *
         * @param remote
         * @return RPData
         */
        public RPData setRemote(boolean remote) {
            // Remote operations take app data from the calling app and tell the SDK the request is
            // remote.
            this.remote = remote;

            return this;
        }


        /**
         * @param sendDiscoveryInfo send Discovery data in Message.sdk.protocols
         *
         * @return RPData
         */
        public RPData setSendDiscoveryInfo(boolean sendDiscoveryInfo) {
            // Read only for UAF during buildMessage discovery.
            this.sendDiscoveryInfo = sendDiscoveryInfo;

            return this;
        }

        /**
         * Sets if sharedPasskeyEnabled needed or not
         *
         * @param sharedPasskeyEnabled
         * @return RPData
         */
        public RPData setSharedPasskeyEnabled(boolean sharedPasskeyEnabled) {
            this.sharedPasskeyEnabled = sharedPasskeyEnabled;

            return this;
        }
    }

    /**
     * Requested by initOperation, while process works with Message.OperationID. Only REG and AUTH
     * are counted, OOB_REG and OOB_AUTH require matching OOB data, and DELETE_REG proceeds even
     * with no protocol available.
     */
    public enum Operation{
        REG,
        AUTH,
        OOB_REG,
        OOB_AUTH,
        DELETE_REG,
        UPDATE_REG,
        TRANSACT,
        CHECK_REG,
        CHECK_AUTH,
        CHECK_TRANSACT,
        UNKNOWN;
    }

    public static boolean isOobAutoStartEnabled() {
        return oobAutoStart;
    }

    /**
     * Sets the flag unconditionally. Because process turns it back on when an INIT_REG or
     * INIT_AUTH call ends, a false set here does not survive such a call.
     */
    public static void enableOobAutoStart(boolean oobAutoStart) {
        AppSDK2.oobAutoStart = oobAutoStart;
    }
}
