/*
 * Takes a scanned out-of-band QR string and runs a two-round exchange with a server for
 * registration or authentication. Connectivity and input are checked on the calling thread, and
 * the rest runs in a background AsyncTask. The task starts the operation locally through the
 * AppSDK2 held by OobReceiver and sends its message as an INIT request. It then processes the
 * server reply and sends the resulting message back as a FINISH request. The outer fields
 * activity, completionListener, operation and restClient are shared with the task, and restClient
 * must be set through setRestClient before processMessage, because the task calls it without a
 * null check.
 */
package com.dorrotro.android.client.oobsdk.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.dorrotro.android.client.appsdk.OperationType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.appsdk_plus.IRestClient;
import com.dorrotro.android.client.appsdk_plus.RestParams;
import com.dorrotro.android.client.appsdk_plus.RestRequest;
import com.dorrotro.android.client.appsdk_plus.RestResponse;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class OOBRequestProcessor {

    public static final String logTag = OOBRequestProcessor.class.getSimpleName();
    public Activity activity;
    /**
     * Written by the background task once the QR is parsed and read in onPostExecute; the
     * early-failure path of processMessage reports whatever value an earlier run left here, or
     * null.
     */
    public AppSDK2.Operation operation;
    public OobReceiver.ICompletionListener completionListener;
    public IRestClient restClient;
    /**
     * When non-null, regUrl replaces the server URL taken from the QR for OOB_REG, and authUrl
     * does the same for OOB_AUTH.
     */
    public String regUrl = null;
    public String authUrl = null;
    /**
     * Tells processResponse whether the SDK must produce an outgoing message; WITH_RESPONSE turns
     * a SUCCESS with no message into FAILURE.
     */
    enum CommandMode {
        WITH_RESPONSE,
        WITHOUT_RESPONSE
    }

    public OOBRequestProcessor() {
    }

    public void processMessage(Activity context, String scannedQR, OobReceiver.ICompletionListener completionListener) {
        processMessage(context, scannedQR, completionListener, null);
    }

    /**
     * Only two keys of extras are read, "remote" (presence only) and "options" (a JSON object
     * string); the whole map is also forwarded to every RestParams.
     */
    public void processMessage(Activity context, String scannedQR, OobReceiver.ICompletionListener completionListener, HashMap<String, String> extras) {
        this.activity = context;
        this.completionListener = completionListener;

        ResultType resultType;
        {
            // Connectivity is tested before the QR, so an empty QR on an offline device reports
            // CONNECTION_ERROR rather than INVALID_QR.
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                Logger.e(logTag, "Device is not connected to internet");
                resultType = ResultType.CONNECTION_ERROR;
            } else if (scannedQR == null || scannedQR.length() == 0) {
                Logger.e(logTag, "Scanned QR code is not valid");
                resultType = ResultType.INVALID_QR;
            } else
                resultType = ResultType.SUCCESS;
        }
        // On failure the listener is called synchronously on the caller's thread with a null
        // reference id, and no task is started.
        if(resultType != ResultType.SUCCESS){
            if(this.completionListener != null)
                this.completionListener.onComplete(activity, resultType, null, operation);
            else
                Logger.w(logTag, "OobSDKListener is not initialized");
            return;
        }else {
            ((NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(FCMMessageHandler.NOTIFICATION_ID);

            ProcessQRAsync processQRAsync = new ProcessQRAsync();
            processQRAsync.extras = extras;
            processQRAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,scannedQR);
        }
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public OOBRequestProcessor setRestClient(IRestClient client) {
        this.restClient = client;
        return this;
    }

    public void setURLs(String regUrl, String authUrl) {
        this.regUrl = regUrl;
        this.authUrl = authUrl;
    }

    /**
     * Runs both server rounds off the main thread; onPostExecute delivers the single ResultData to
     * the listener on the main thread.
     */
    private class ProcessQRAsync extends AsyncTask<Object, Void, ProcessQRAsync.ResultData> {

        public HashMap<String, String> extras;
        /**
         * refId is set only by the success constructor, so every failure reaches the listener with
         * a null reference id.
         */
        class ResultData {
            public final ResultType status;
            public final String message;
            public final String refId;

            public ResultData(ResultType status, String message) {
                this.status = status;
                this.message = message;
                this.refId = null;
            }

            public ResultData(String refId) {
                this.status = ResultType.SUCCESS;
                this.message = "Succeeded";
                this.refId = refId;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Logger.e(logTag, "Processing QR");
        }

        @Override
        @SuppressWarnings("ThrowableResultIgnored")
        public ResultData doInBackground(Object... params) {
            Logger.i(ProcessQRAsync.class.getSimpleName(), "doInBackground()");
            String scannedQR = (String) params[0];
            ResultData resultData;
            // Repeats the caller's check because the task reads its input from an untyped varargs
            // array.
            if (scannedQR == null || scannedQR.length() == 0)
                return new ResultData(ResultType.FAILURE, "failure");
            try {
                // String.split takes a regex, so the pipe must be escaped; an unescaped "|" would
                // split between every character.
                final String NamingDelimiter = "\\|";
                final String serverUrl;
                String oobRefId = null;

                // Two fields: operation first; more: server URL, operation, and the OOB reference id at index 3
                String[] fields = scannedQR.split(NamingDelimiter);
                if (fields.length == 2) {
                    serverUrl = null;
                    operation = parseOperation(fields[0]);
                } else if (fields.length > 2) {
                    serverUrl = fields[0];
                    operation = parseOperation(fields[1]);
                    if(fields.length > 3){
                        oobRefId = fields[3];
                    }
                } else
                    throw new AppSDKException(ResultType.SERVER_ERROR);

                String finalServerUrl = serverUrl;
                // With a two-field QR and no configured URL, finalServerUrl stays null and is
                // passed to the REST client as is.
                if ((operation == AppSDK2.Operation.OOB_REG) && (regUrl != null))
                    finalServerUrl = regUrl;
                else if ((operation == AppSDK2.Operation.OOB_AUTH) && (authUrl != null))
                    finalServerUrl = authUrl;

                boolean remote = false;
                if (extras != null) {
                    remote = extras.containsKey("remote");
                }

                // The operation name becomes "INIT_OOB_REG" or "INIT_OOB_AUTH". runInitOperation
                // runs before the request is sent, and any local failure there throws
                // AppSDKException with FAILURE.
                RestResponse response = RestResponse.fromJSON(restClient.sendRequest(
                        buildRestRequest(extras)
                                .setOperation(OperationType.valueOf("INIT_" + operation.toString()))
                                .setRequest(runInitOperation(operation, scannedQR, remote))
                                .setOobRefId(oobRefId)
                                .toJSON(),
                        new RestParams()
                                .setServerUrl(finalServerUrl)
                                .setExtras(extras))
                        .toString());

                // A cancel status is checked before the message, so a canceled reply without a
                // body reports CANCELED, not SERVER_ERROR.
                if(RestResponse.SERVER_CANCELED.equals(response.statusCode)){
                    throw new AppSDKException(ResultType.CANCELED);
                }
                if (response.message == null)
                    throw new AppSDKException(ResultType.SERVER_ERROR);

                // The message is URL-safe Base64 of a JSON object. It is decoded here only to read
                // an optional oobRefId, and the still-encoded message is what goes to
                // processResponse.
                JsonObject rawOOBObject = new JsonParser().parse(new String(Base64.decode(response.message.getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset)).getAsJsonObject();

                // A reference id sent by the server overrides the one from the QR for the FINISH
                // and cancel requests.
                String updtOobRefId = rawOOBObject.has("oobRefId") ? rawOOBObject.get("oobRefId").getAsString() : oobRefId;

                final AppSDK2.RPData rpData = new AppSDK2.RPData();
                rpData.remote = remote;
                // The domain extension is added only when OobReceiver reports that its URLs are
                // not set.
                if(!OobReceiver.instance().areUrlsSet()) {
                    addDomainExtension(rpData, finalServerUrl);
                }

                AppSDK2.ResponseData responseData = processResponse(CommandMode.WITH_RESPONSE, response.message, rpData);
                if (responseData.status != ResultType.SUCCESS) {
                    Logger.e(OOBRequestProcessor.getLogTag(), "Client error: " + responseData.status.name());
                    // The server is told to cancel before the failure is returned. If the message
                    // cannot be parsed there, the JsonParseException is caught below and the
                    // result becomes SERVER_ERROR instead of the client status.
                    sendCancelRequest(operation, response.message, finalServerUrl, updtOobRefId,extras);
                    return new ResultData(responseData.status, responseData.status == ResultType.CANCELED ? "Operation Canceled" : responseData.status.name());
                }


                // The FINISH round carries the SDK's outgoing message from the INIT reply and the
                // possibly updated reference id.
                response = RestResponse.fromJSON(restClient.sendRequest(
                        buildRestRequest(extras)
                                .setOperation(OperationType.valueOf("FINISH_" + operation.toString()))
                                .setRequest(responseData.message)
                                .setOobRefId(updtOobRefId)
                                .toJSON(), new RestParams()
                                .setServerUrl(finalServerUrl)
                                .setExtras(extras))
                        .toString());

                // When the FINISH reply has no message, responseData keeps the INIT-round result,
                // which is SUCCESS at this point.
                final String finMessage = response.message;
                if (finMessage != null) {
                    responseData = processResponse(CommandMode.WITHOUT_RESPONSE, finMessage, null);
                }

                // The FINISH message is processed before the status code is checked, so the SDK
                // sees it even when the status then turns into an error.
                if(!RestResponse.SERVER_SUCCESS.equals(response.statusCode) && !RestResponse.SERVER_SUCCESS_OPTIONAL_CHECK.equals(response.statusCode))
                {
                    switch (response.statusCode){
                        case RestResponse.SERVER_REG_NOT_FOUND:
                            throw new AppSDKException(ResultType.SERVER_REG_NOT_FOUND);
                        case RestResponse.SERVER_CANCELED:
                            throw new AppSDKException(ResultType.CANCELED);
                        default:
                            throw new AppSDKException(ResultType.SERVER_ERROR);
                    }
                }
                if (responseData.status != ResultType.SUCCESS) {
                    Logger.e(OOBRequestProcessor.getLogTag(), "Client error: " + responseData.status.name());
                    return new ResultData(responseData.status, responseData.status == ResultType.CANCELED ? "Operation Canceled" : responseData.status.name());
                }
                // A reference id in additionalInfo takes precedence over the one from the INIT
                // reply.
                if(response.additionalInfo != null && response.additionalInfo.has("oobRefId")) {
                    updtOobRefId = response.additionalInfo.get("oobRefId").getAsString();
                }

                resultData = new ResultData(updtOobRefId);
            } catch (JsonParseException ex) {
                Logger.w(OOBRequestProcessor.getLogTag(), "Failed to parse the JSON");
                resultData = new ResultData(ResultType.SERVER_ERROR, ex.getMessage());
            } catch (AppSDKException ex) {
                Logger.e(OOBRequestProcessor.getLogTag(), "Failed to extract Protocol Message", ex);
                resultData = new ResultData(ex.getResultType(), ex.getMessage());
            } catch (IllegalArgumentException ex) {
                Logger.w(OOBRequestProcessor.getLogTag(), "Failed due to illegal arguments");
                resultData = new ResultData(ResultType.FAILURE, ex.getMessage());
            }

            return resultData;
        }

        @Override
        public void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);

            // Success results carry the message "Succeeded", so this logs at error level on every
            // run.
            if(resultData.message != null){
                Logger.e(logTag, resultData.message);
            }
            Logger.i(logTag,"refID: " + resultData.refId);
            if(completionListener != null)
                completionListener.onComplete(activity, resultData.status, resultData.refId, operation);
            else
                Logger.w(logTag, "OobSDKListener is not initialized");
        }


        /**
         * Codes are case-sensitive: "r" gives OOB_REG, "a" gives OOB_AUTH, and anything else
         * throws SERVER_ERROR.
         */
        public final AppSDK2.Operation parseOperation(String regOpCode) {
            switch (regOpCode) {
                case "r":
                    return AppSDK2.Operation.OOB_REG;
                case "a":
                    return AppSDK2.Operation.OOB_AUTH;
                default:
                    throw new AppSDKException(ResultType.SERVER_ERROR);
            }
        }

        public final void addDomainExtension(AppSDK2.RPData rpData, String server_url) {
            String domain = null;
            try {
                final String host = new URI(server_url).getHost();
                final String[] strArray = host != null ? host.split("[.]") : new String[0];

                int len = strArray.length;
                if(len > 1) {
                    domain = strArray[len-2] + "." + strArray[len-1];
                }
            } catch (URISyntaxException e) {
                Logger.e(logTag, "unable to get domain for URL :" + server_url, e);
            }

            // The list is created before the domain check, so rpData.extensions is non-null even
            // when no extension is added.
            if (rpData.extensions == null)
                rpData.extensions = new ExtensionList();

            if(domain == null){
                return;
            }
            String oobdomain = new String(android.util.Base64.encode(domain.getBytes(Charsets.utf8Charset), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE), Charsets.utf8Charset);
            rpData.extensions.addExtension("dorrotro.oobdomain", oobdomain, false);
        }

        /**
         * The raw QR string is handed to the SDK as OOBData. Any non-SUCCESS status collapses into
         * FAILURE, so the specific SDK status is not reported.
         */
        public final String runInitOperation(AppSDK2.Operation operation, String scannedQR, boolean remote) {
            final AppSDK2.RPData rpData = new AppSDK2.RPData();
            rpData.remote = remote;
            rpData.OOBData = scannedQR;
            rpData.setCallerActivity(activity);
            AppSDK2.ResponseData responseData = OobReceiver.instance().getAppSDK2().initOperation(operation, rpData);
            if (responseData.status != ResultType.SUCCESS)
                throw new AppSDKException(ResultType.FAILURE);
            else
                return responseData.message;
        }

        @SuppressWarnings({"ThrowFromFinallyBlock", "ConstantConditions"})
        public final AppSDK2.ResponseData processResponse(CommandMode commandMode, String msgIn, AppSDK2.RPData rpData) {
            // Any channel bindings on rpData are replaced by a new map holding the four keys, each
            // mapped to null.
            rpData = rpData != null ? rpData : new AppSDK2.RPData();
            rpData.setCallerActivity(activity);
            rpData.channelBindings = new HashMap<>();
            rpData.channelBindings.put("serverEndPoint", null);
            rpData.channelBindings.put("tlsServerCertificate", null);
            rpData.channelBindings.put("cid_pubkey", null);
            rpData.channelBindings.put("tlsUnique", null);

            final AppSDK2.ResponseData responseData = OobReceiver.instance().getAppSDK2().process(rpData, msgIn);

            // CANCELED, NO_MATCH and USER_NOT_ENROLLED pass through unchanged so the listener can
            // tell them apart. Every other non-success status, including unlisted ones, is
            // rewritten to FAILURE on the object the SDK returned.
            switch (responseData.status) {
                case SUCCESS:
                    if (commandMode == CommandMode.WITH_RESPONSE)
                        if (responseData.message == null) {
                            responseData.status = ResultType.FAILURE;
                        }
                    break;
                case CANCELED:
                case NO_MATCH:
                case USER_NOT_ENROLLED:
                    break;
                case INVALID_QR:
                case SERVER_ERROR:
                case FAILURE:
                case CONNECTION_ERROR:
                default:
                    responseData.status = ResultType.FAILURE;
                    break;
            }
            return responseData;
        }

        /**
         * Decodes the same URL-safe Base64 message and reads server.nnlData. If it is null or
         * empty, nothing is sent; otherwise a "CANCEL_" request is sent, and its response is not
         * read.
         */
        public final void sendCancelRequest(AppSDK2.Operation operation, String message, String finalServerUrl, String oobRefId, HashMap<String, String> extras){
            final String nnl_Message = new String(Base64.decode(message.getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset);
            String nnl = new Gson().fromJson(nnl_Message, Message.class).server.nnlData;
            if(nnl == null || nnl.isEmpty()){
                return;
            }

            restClient.sendRequest(buildRestRequest(extras).setOperation(OperationType.valueOf("CANCEL_" + operation.toString())).setNnlData(nnl).setOobRefId(oobRefId).toJSON(), new RestParams().setServerUrl(finalServerUrl).setExtras(extras));
        }

        /**
         * Called once per request, so options are parsed again each time. The value must be a JSON
         * object string; malformed JSON throws JsonParseException, which doInBackground reports as
         * SERVER_ERROR.
         */
        public final RestRequest buildRestRequest(Map<String, String> extras){
            RestRequest restRequest = new RestRequest();
            if(extras != null){
                String options = extras.get("options");
                if(options != null){
                    JsonParser jsonParser = new JsonParser();
                    JsonObject jsonOptions = jsonParser.parse(options).getAsJsonObject();
                    restRequest.setOptionsData(jsonOptions);
                }
            }

            return restRequest;
        }
    }

    public interface RegistrationIdListener {

        void onRegIdReceived(String regid);
    }

    public static String getLogTag() {
        return logTag;
    }
}
