/*
 * Turns an out-of-band message (plain QR text, or a URL carrying an nnl-oobdata parameter) into an
 * operation, server URL, payload and reference id, then runs a two-round server exchange. The INIT
 * request carries the local SDK's initOperation output, and the server reply is processed locally
 * through the AppSDK2 held by the OobReceiver singleton. The FINISH request then carries that
 * local response, and its reply is processed again before listeners are told of the result. When
 * local processing fails, a CANCEL request is sent if the server message has nnlData. The rest
 * client must be set before authenticate runs; OobReceiver sets it and the override URLs on a
 * fresh instance for each message.
 */
package com.dorrotro.android.client.oobsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.dorrotro.android.client.appsdk.OperationType;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.IOperationResultListener;
import com.dorrotro.android.client.appsdk_plus.IRestClient;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.RestParams;
import com.dorrotro.android.client.appsdk_plus.RestRequest;
import com.dorrotro.android.client.appsdk_plus.RestResponse;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class OOBRequestProcessor {

    /**
     * Shared metrics singleton; authenticate starts and updates the timers "authTime",
     * "initAuthTime" and "finishAuthTime" and ends all three in its finally block.
     */
    private final Tabulator tabulator = Tabulator.getInstance();
    /**
     * Null until setRestClient is called; authenticate and sendCancel use it without a check.
     */
    private IRestClient restClient;

    // registration and authentication URLs
    private String registrationUrl = null;
    /**
     * When non-null, these replace the server URL taken from the QR message, chosen per operation
     * in parseOobData.
     */
    private String authenticationUrl = null;

    /**
     * Controls how processResponse treats a SUCCESS status: WITH_RESPONSE turns a SUCCESS with no
     * message into FAILURE, WITHOUT_RESPONSE accepts it.
     */
    enum CommandMode {
        WITH_RESPONSE,
        WITHOUT_RESPONSE,
    }

    /**
     * Filled by parseOobData; authenticate overwrites oobRefId when the INIT or FINISH reply
     * supplies a new one.
     */
    static class OobData {
        AppSDK2.Operation operation = AppSDK2.Operation.UNKNOWN;
        String serverUrl;
        String oobData;
        String oobRefId;
    }

    public OOBRequestProcessor() {
    }

    /**
     * Decodes URL-safe Base64 as UTF-8 JSON. Bad Base64 raises IllegalArgumentException and
     * malformed JSON raises JsonParseException, which authenticate maps to FAILURE and
     * SERVER_ERROR.
     */
    private JsonObject decodeJsonObject(String encoded) {
        var decoded = Base64.decode(encoded.getBytes(Charsets.utf8Charset), Base64.URL_SAFE);
        return JsonParser.parseString(new String(decoded, Charsets.utf8Charset)).getAsJsonObject();
    }

    /**
     * Runs the out-of-band registration or authentication
     * @param activityProxy Activity where caller is invoked
     * @param oobData Oob data
     * @param extras  Extra parameters
     * @return Authentication data
     * @throws AppSDKException
     */
    AuthenticationData authenticate(ActivityProxy activityProxy, OobData oobData, HashMap<String, String> extras) {
        AuthenticationData authenticationData = null;
        try {
            Context appContext = activityProxy.getApplicationContext();
            // Only the presence of the key matters, not its value.
            boolean remote = extras != null && extras.containsKey(OobReceiver.OOB_EXTRAS_REMOTE);

            // starting metrics timer
            if (oobData.operation == AppSDK2.Operation.OOB_AUTH) {
                // Timers are started only for authentication, but the finally block ends them for
                // registration too.
                tabulator.startTimer("authTime");
                tabulator.startTimer("initAuthTime");
            }

            // send INIT_OOB request

            var restRequest = createRestRequest(extras)
                    .setOperation(OperationType.valueOf("INIT_" + oobData.operation.toString()))
                    .setRequest(initOperation(activityProxy, oobData.operation, oobData.oobData, remote))
                    .setOobRefId(oobData.oobRefId);
            // The operation name is built by prefixing, e.g. OOB_AUTH becomes INIT_OOB_AUTH; a
            // missing constant makes valueOf throw IllegalArgumentException, reported as FAILURE.
            var restParams = new RestParams().setServerUrl(oobData.serverUrl).setExtras(extras);
            var restResponse = RestResponse.fromJSON(restClient.sendRequest(restRequest.toJSON(), restParams).toString());
            tabulator.updateMetricTime(appContext, "initAuthTime");

            // check result from server
            if (RestResponse.SERVER_CANCELED.equals(restResponse.statusCode)) {
                throw new AppSDKException(ResultType.CANCELED);
            }

            if (restResponse.message == null) {
                throw new AppSDKException(ResultType.SERVER_ERROR);
            }

            // get new references from a response payload
            var rawmessage = decodeJsonObject(restResponse.message);
            if (rawmessage.has("oobRefId")) {
                oobData.oobRefId = rawmessage.get("oobRefId").getAsString();
            }

            // process result from server to perform a proper local operation
            AppSDK2.RPData rpData = new AppSDK2.RPData();
            rpData.remote = remote;
            AppSDKPlus.initRpDataWithExtras(rpData, extras);
            // The domain extension is added only when the receiver has no override URL pair, so
            // the domain comes from the QR's server URL.
            if (!OobReceiver.instance().areUrlsSet()) {
                addOobDomainExtension(rpData, oobData.serverUrl);
            }

            AppSDK2.ResponseData responseData;

            // remove() consumes the key whatever its value, so the FINISH and CANCEL requests
            // built from the same map no longer carry it; only the value "true" skips local
            // processing.
            if (extras != null && "true".equals(extras.remove("cancelPendingAuth"))) {
                // special case: cancel pending authentication
                responseData = new AppSDK2.ResponseData();
                responseData.status = ResultType.CANCELED;
                responseData.subSystem = AppSDKException.SubSystem.NON_FIDO;
            } else {
                // normal case: execute local operation
                responseData =
                        processResponse(activityProxy, CommandMode.WITH_RESPONSE, restResponse.message, rpData);
            }

            if (responseData.status != ResultType.SUCCESS) {
                // The cancel is built from the INIT reply message, which holds the nnlData the
                // server expects back.
                sendCancel(oobData, restResponse.message, extras);
                throw new AppSDKException(responseData.status).setSubSystem(responseData.subSystem);
            }

            if (oobData.operation == AppSDK2.Operation.OOB_AUTH) {
                tabulator.startTimer("finishAuthTime");
            }

            // check whether to use custom registration name
            String registrationName = (extras != null && extras.containsKey("registrationName")) ?
                    extras.get("registrationName") :
                    responseData.generateRegName(responseData.additionalData, appContext);

            // send FINISH request
            restRequest = createRestRequest(extras)
                    .setOperation(OperationType.valueOf("FINISH_" + oobData.operation.toString()))
                    .setRequest(responseData.message)
                    .setOobRefId(oobData.oobRefId)
                    .setAuthenticatorName(registrationName);
            restParams = new RestParams().setServerUrl(oobData.serverUrl).setExtras(extras);
            restResponse = RestResponse.fromJSON(restClient.sendRequest(restRequest.toJSON(), restParams).toString());
            tabulator.updateMetricTime(appContext, "finishAuthTime");

            // execute FINISH_OOB response from server if any
            var finishStatus = ResultType.SUCCESS;
            if (restResponse.message != null) {
                finishStatus = processResponse(activityProxy, CommandMode.WITHOUT_RESPONSE, restResponse.message, null).status;
            }

            // get server oobRefId if any
            if (restResponse.additionalInfo != null && restResponse.additionalInfo.has("oobRefId")) {
                oobData.oobRefId = restResponse.additionalInfo.get("oobRefId").getAsString();
            }

            // finish with failure if FINISH_OOB response was not success
            var resultType = restResponse.getResultType();
            if (resultType != ResultType.SUCCESS) {
                throw new AppSDKException(resultType);
            }
            if (finishStatus != ResultType.SUCCESS) {
                throw new AppSDKException(finishStatus);
            }

            // prepare data to return
            authenticationData = new AuthenticationData();
            authenticationData.additionalInfo = restResponse.additionalInfo;
            // The username is read from the FINISH reply message, not from the INIT one.
            var userMap = restResponse.message != null ? decodeJsonObject(restResponse.message) : null;
            if (userMap != null && userMap.has("userName")) {
                authenticationData.profileData = new HashMap<>();
                authenticationData.profileData.put("userName", userMap.get("userName").getAsString());
            }
            tabulator.updateMetricTime(appContext, "authTime");
            authenticationData.oobRefId = oobData.oobRefId;
            authenticationData.operation = oobData.operation;

            // construct OperationData to return with the operation result
            var operationData = new IOperationResultListener.OperationData();
            // The protocol family comes from the local response that was sent in FINISH, which
            // must carry a "protocol" field.
            var methodMap = decodeJsonObject(responseData.message);
            operationData.protocolFamily = ProtocolType.getByName(methodMap.get("protocol").getAsString()).protocolName();
            operationData.additionalInfo = authenticationData.additionalInfo;
            operationData.quickData = authenticationData.quickData;
            if (authenticationData.profileData != null) {
                operationData.username =  authenticationData.profileData.get("userName");
            }
            operationData.authenticatorAttachment =
                    responseData.isPlatformAuthenticator ? "platform" : "cross-platform";

            // determine result operation type (authentication or registration)
            var resultOperationType =  oobData.operation.equals(AppSDK2.Operation.OOB_REG) ?
                    OperationResultListener.ListenerOperationType.REG :
                    OperationResultListener.ListenerOperationType.AUTH;

            // call listeners
            OperationResultListener listener = OperationResultListener.getInstance(appContext);
            listener.onComplete(resultOperationType, operationData, extras);

        } catch (JsonParseException e) {
            throw new AppSDKException(ResultType.SERVER_ERROR, "Failed to parse the JSON", e);
        } catch (IllegalArgumentException e) {
            throw new AppSDKException(ResultType.FAILURE, "Failed due to illegal arguments", e);
        } finally {

            // stopping metrics timer
            tabulator.endTimer("initAuthTime");
            tabulator.endTimer("finishAuthTime");
            tabulator.endTimer("authTime");
        }
        return authenticationData;
    }

    /**
     * Returns an OobData or throws INVALID_QR; an unknown operation letter throws SERVER_ERROR
     * from parseOperation.
     */
    OobData parseOobData(String qrMessage) {
        if (qrMessage == null || qrMessage.length() == 0) {
            throw new AppSDKException(ResultType.INVALID_QR, "There is no QR message");
        } else if (URLUtil.isValidUrl(qrMessage) && !qrMessage.contains("|")) {
            if (!qrMessage.contains("nnl-oobdata=")){
                throw new AppSDKException(ResultType.INVALID_QR,"Invalid Encoding");
            } else {
                try {
                    qrMessage = URLDecoder.decode(qrMessage.split("nnl-oobdata=")[1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new AppSDKException(ResultType.INVALID_QR, "Invalid Encoding", e);
                }
            }
        }

        final OobData oobData = new OobData();
        // The whole decoded message is kept, not only the payload segment, and is passed to
        // initOperation as OOBData.
        oobData.oobData = qrMessage;

        // String.split drops trailing empty strings, so "a|" gives one segment and is rejected as
        // an invalid format.
        var oobMessages = qrMessage.split("\\|");

        // With two segments there is no server URL, so serverUrl stays null unless an override URL
        // applies.
        if (oobMessages.length == 2) { // <operation>|<OOBData>
            oobData.operation = parseOperation(oobMessages[0]);
        } else if (oobMessages.length > 2) { // <serverURL>|<operation>|<OOBData>[|<oobrefid>]
            // Segment 2 is the payload, kept only inside oobData.oobData; segment 3 is the
            // reference id, and segments after it are ignored.
            oobData.serverUrl = oobMessages[0];
            oobData.operation = parseOperation(oobMessages[1]);
            if (oobMessages.length > 3) {
                oobData.oobRefId = oobMessages[3];
            }
        } else {
            throw new AppSDKException(ResultType.INVALID_QR, "Invalid QR message format");
        }

        // Override URLs win over the URL in the message, e.g. "srv|r|DATA" with registrationUrl
        // set uses registrationUrl.
        if (oobData.operation == AppSDK2.Operation.OOB_REG && registrationUrl != null) {
            oobData.serverUrl = registrationUrl;
        } else if (oobData.operation == AppSDK2.Operation.OOB_AUTH && authenticationUrl != null) {
            oobData.serverUrl = authenticationUrl;
        }

        return oobData;
    }

    public void processMessage(ActivityProxy activityProxy, String qrMessage, OobReceiver.ICompletionListener completionListener) {
        processMessage(activityProxy, qrMessage, completionListener, null);
    }

    public void processMessage(ActivityProxy activityProxy, String qrMessage, OobReceiver.ICompletionListener completionListener, HashMap<String, String> extras) {
        // The task gets this processor, so it must already have its rest client and URLs set, as
        // OobReceiver does before calling here.
        final ProcessQRTask PQRT = new ProcessQRTask().setCompletionListener(completionListener)
                                                      .setProcessor(this)
                                                      .setQrMessage(qrMessage)
                                                      .setExtras(extras);
        PQRT.execute(activityProxy);
    }

    /**
     * Decodes the server message with Gson into Message; without server nnlData it returns without
     * sending anything, and the cancel reply is ignored.
     */
    private void sendCancel(OobData oobData, String message, HashMap<String, String> extras) {

        var data =
                new String(Base64.decode(message.getBytes(Charsets.utf8Charset), Base64.URL_SAFE),
                        Charsets.utf8Charset);
        Message jsonMessage = new Gson().fromJson(data, Message.class);
        String nnlData = jsonMessage.server.nnlData;
        if (nnlData == null || nnlData.isEmpty()) {
            // server gave no nnlData, nothing to cancel
            return;
        }

        restClient.sendRequest(createRestRequest(extras)
                .setOperation(OperationType.valueOf("CANCEL_" + oobData.operation.toString()))
                .setNnlData(nnlData).setOobRefId(oobData.oobRefId).toJSON(),
                new RestParams().setServerUrl(oobData.serverUrl).setExtras(extras));
    }

    /**
     * Derives the registrable domain from the last two host labels, e.g. host "a.b.c" gives "b.c",
     * and adds it as URL-safe Base64 with no padding or wrapping.
     */
    private void addOobDomainExtension(AppSDK2.RPData rpData, String oobDomain) {
        String domain = null;
        try {
            String host = new URI(oobDomain).getHost();
            String[] domainItems = host != null ? host.split("[.]") : new String[0];
            if (domainItems.length > 1) {
                domain = domainItems[domainItems.length - 2] + "." + domainItems[domainItems.length - 1];
            }
        } catch (URISyntaxException e) {
            Logger.e("OOBRequestProcessor", "unable to get domain for URL :" + oobDomain, e);
        }

        // The extension list is created even when no domain is found, so rpData.extensions is
        // non-null after this call.
        if (rpData.extensions == null) {
            rpData.extensions = new ExtensionList();
        }
        // A null host, a single-label host or an unparsable URL adds no extension.
        if (domain == null) {
            return;
        }
        rpData.extensions.addExtension(
                "dorrotro.oobdomain",
                new String(Base64.encode(domain.getBytes(Charsets.utf8Charset), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE), Charsets.utf8Charset),
                false
        );
    }

    /**
     * Any non-SUCCESS status from the local SDK, including a cancel, is reported as a plain
     * FAILURE.
     */
    private String initOperation(ActivityProxy callerActivityProxy, AppSDK2.Operation operation, String oobData, boolean remote) {
        AppSDK2.RPData rpData = new AppSDK2.RPData();
        rpData.remote = remote;
        rpData.OOBData = oobData;
        rpData.setCallerActivityProxy(callerActivityProxy);
        AppSDK2.ResponseData responseData =
                OobReceiver.instance().getAppSDK2().initOperation(operation, rpData);
        if (responseData.status == ResultType.SUCCESS) {
            return responseData.message;
        }
        throw new AppSDKException(ResultType.FAILURE);
    }

    /**
     * Runs the server message through the local SDK and narrows its status: SUCCESS and a fixed
     * set of user and authenticator statuses are kept, and all others become FAILURE.
     */
    private AppSDK2.ResponseData processResponse(ActivityProxy callerActivityProxy, CommandMode commandMode, String message, AppSDK2.RPData rpData) {
        if (rpData == null) {
            rpData = new AppSDK2.RPData();
        }
        rpData.setCallerActivityProxy(callerActivityProxy);

        // Replaces any channel bindings on the given rpData; every binding is present as a key
        // with a null value.
        rpData.channelBindings = new HashMap<>();
        rpData.channelBindings.put("serverEndPoint", null);
        rpData.channelBindings.put("tlsServerCertificate", null);
        rpData.channelBindings.put("cid_pubkey", null);
        rpData.channelBindings.put("tlsUnique", null);

        AppSDK2.ResponseData responseData = OobReceiver.instance().getAppSDK2().process(rpData, message);
        switch (responseData.status) {
            case SUCCESS: {
                if (commandMode == CommandMode.WITH_RESPONSE && responseData.message == null) {
                    responseData.status = ResultType.FAILURE;
                }
            } break;
            // statuses passed through unchanged
            case CANCELED:
            case SYSTEM_CANCELED:
            case NO_MATCH:
            case USER_NOT_ENROLLED:
            case USER_LOCKOUT:
            case AUTHENTICATOR_UNAVAILABLE:
            case USER_NOT_RESPONSIVE:
            case KEY_DISAPPEARED_PERMANENTLY: {} break;
            default: {
                responseData.status = ResultType.FAILURE;
            }
        }
        return responseData;
    }

    /**
     * An options entry in extras must hold a JSON object; malformed JSON throws
     * JsonParseException, which authenticate reports as SERVER_ERROR.
     */
    private RestRequest createRestRequest(Map<String, String> extras) {
        var restRequest = new RestRequest();

        if (extras != null) {
            String jsonString = extras.get(OobReceiver.OOB_EXTRAS_OPTIONS);
            if (jsonString != null) {
                var oobOptions = JsonParser.parseString(jsonString).getAsJsonObject();
                restRequest.setOptionsData(oobOptions);
            }
        }

        return restRequest;
    }

    /**
     * "r" means registration and "a" means authentication; anything else, case included, is
     * rejected as SERVER_ERROR.
     */
    private AppSDK2.Operation parseOperation(String oobOperation) {
        switch (oobOperation) {
            case "r":
                return AppSDK2.Operation.OOB_REG;
            case "a":
                return AppSDK2.Operation.OOB_AUTH;
            default:
                throw new AppSDKException(ResultType.SERVER_ERROR);
        }
    }

    /**
     * Returns this so the call can be chained with setURLs.
     */
    public OOBRequestProcessor setRestClient(IRestClient restClient) {
        this.restClient = restClient;
        return this;
    }

    /**
     * No pairing check is done here; OobReceiver.setURLs enforces that both URLs are set or both
     * are null.
     */
    public void setURLs(String registrationUrl, String authenticationUrl) {
        this.registrationUrl = registrationUrl;
        this.authenticationUrl = authenticationUrl;
    }
}
