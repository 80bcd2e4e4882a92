/*
 * Builds adaptive requests and sends them through a REST client made once from the config. execute
 * picks the registration or authentication server URL by the operation's flag, sends the request
 * JSON with the extras, and parses the reply; when the operation has message keys it also times
 * the call and counts failures through Tabulator. The delete, list and sequence methods set a
 * correlation id and call execute. deleteMethods and getMethods turn a non-success status into an
 * AppSDKException, and all three tag a thrown AppSDKException with the operation, method and ids
 * through attachErrorInfo. startAuthenticate and startRegister only build a request and hand it to
 * an AdaptiveJob.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ErrorInfoHelper;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.IRestClient;
import com.dorrotro.android.client.appsdk_plus.RestClientFactory;
import com.dorrotro.android.client.appsdk_plus.RestParams;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class AdaptiveCore {
    /**
     * Static and atomic, so the suffixes from createCorrelationId keep rising across all instances
     * and threads in the process.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final Context context;
    private final IRestClient restClient;
    private final AppSdkPlusConfig config;

    public AdaptiveCore(Context context, AppSdkPlusConfig config) {
        this.config = config;
        this.context = context.getApplicationContext();
        // One REST client per instance, built from the config's client parameters and the
        // application context.
        this.restClient = RestClientFactory.getInstance().createRestClient(this.context, config.restClientParams);
    }

    AdaptiveResponse execute(AdaptiveRequest request, HashMap<String, String> extras) {
        AdaptiveResponse response;
        AdaptiveStatus status;

        // The first key names the timer and the second the failure metric; a null pair turns off
        // all metrics for this call.
        Pair<String, String> tabNames = request.operation.messageKeys;
        Tabulator tabulator = null;
        if (tabNames != null) {
            tabulator = Tabulator.getInstance();
            tabulator.startTimer(tabNames.first); // Start timer
        }

        try {
            // A registration operation goes to regServerURL; every other operation goes to
            // authServerURL.
            RestParams restParams = new RestParams().setServerUrl(
                            request.operation.registrationFlag ?
                                    config.regServerURL :
                                    config.authServerURL)
                    .setExtras(extras);

            com.google.gson.JsonObject output = restClient.sendRequest(request.toJSON(), restParams);
            response = AdaptiveResponse.fromJson(output);
            status = AdaptiveStatus.fromErrorCode(response.statusCode);
        } catch (Throwable t) {
            // Update completed message result if enabled
            if (tabulator != null) {
                // On any throwable the timer is still stopped, and the throwable is then rethrown
                // unchanged.
                tabulator.updateMetricTime(context, tabNames.first);

                if (AdaptiveStatus.SUCCESS != null && AdaptiveStatus.INCOMPLETE != null) {
                    tabulator.updateMetric(context, tabNames.second);
                }
            }
            throw t;
        }
        // Update completed message result if enabled
        if (tabulator != null) {
            tabulator.updateMetricTime(context, tabNames.first);

            // Time is always recorded, but the failure metric is counted only for statuses other
            // than SUCCESS and INCOMPLETE.
            if (status != AdaptiveStatus.SUCCESS && status != AdaptiveStatus.INCOMPLETE) {
                tabulator.updateMetric(context, tabNames.second);
            }
        }
        return response;
    }

    public void deleteMethod(SessionData sessionData, AdaptiveMethod method, HashMap<String, String> extras) {
        ArrayList<AdaptiveMethod> methods = new ArrayList<>();
        // A single method is wrapped in a one-element list so it takes the same path as a batch
        // delete.
        methods.add(method);
        deleteMethods(sessionData, methods, extras);
    }

    public void deleteMethods(SessionData sessionData, List<AdaptiveMethod> methods, HashMap<String, String> extras) {
        AdaptiveRequest request = new AdaptiveRequest();
        request.operation = AdaptiveOperation.DELETE_METHODS;
        request.methods = methods;
        request.sessionData = sessionData;
        request.id = createCorrelationId(extras);
        AdaptiveResponse response = null;
        try {
            response = execute(request, extras);
            // Copies each returned state and error code onto the caller's method objects by
            // position, but only when both lists are the same size. This runs before the status
            // check, so it also happens on failure.
            if (response.methods != null && response.methods.size() == methods.size()) {
                for (int i = 0; i < methods.size(); i++) {
                    methods.get(i).state = response.methods.get(i).state;
                    methods.get(i).errorCode = response.methods.get(i).errorCode;
                }
            }
            // A non-success status becomes an AppSDKException with the mapped result type and the
            // status name, which the catch below tags.
            if (response.statusCode != AdaptiveStatus.SUCCESS.getCode())
            {
                AdaptiveStatus status = AdaptiveStatus.fromErrorCode(response.statusCode);
                throw new AppSDKException(AdaptiveErrorInfoHelper.adaptiveStatus2ResultType(status), status.name());
            }
        } catch (AppSDKException e) {
            // response is still null when execute itself threw, so only request data is attached;
            // exceptions other than AppSDKException pass through untagged.
            throw attachErrorInfo(e, request, response);
        }
    }

    public AdaptiveResponse getAllSequences(
            HashMap<String, String> extras, @NonNull ActivityProxy activityProxy, SessionData sessionData) {
        AdaptiveRequest request = new AdaptiveRequest();
        request.operation = AdaptiveOperation.INIT_ADAPTIVE;
        request.sessionData = sessionData;
        request.id = createCorrelationId(extras);
        request.option = "getAllSequences";

        try {
            // Before the server is contacted, a local AppSDK2 prepares an AUTH operation with the
            // policy check and remote mode off, and its message is carried in the request.
            AppSDK2.RPData rpData = new AppSDK2.RPData()
                    .setCallerActivityProxy(activityProxy)
                    .setCheckPolicy(false)
                    .setRemote(false);
            AppSDKPlus.initRpDataWithExtras(rpData, extras);
            AppSDK2 appSdk = new AppSDK2(activityProxy.getApplicationContext(), this.config.protocolType);
            AppSDK2.ResponseData responseData = appSdk.initOperation(AppSDK2.Operation.AUTH, rpData);
            request.message = responseData.message;
            // The response is returned without a status check, unlike deleteMethods and
            // getMethods.
            return execute(request, extras);
        } catch (AppSDKException e) {
            throw attachErrorInfo(e, request, null);
        }
    }

    public List<AdaptiveMethod> getMethods(SessionData sessionData, HashMap<String, String> extras) {
        AdaptiveRequest request = new AdaptiveRequest();
        request.operation = AdaptiveOperation.LIST_METHODS;
        request.sessionData = sessionData;
        request.id = createCorrelationId(extras);
        AdaptiveResponse response = null;
        try {
            response = execute(request, extras);
            if (response.statusCode != AdaptiveStatus.SUCCESS.getCode())
            {
                AdaptiveStatus status = AdaptiveStatus.fromErrorCode(response.statusCode);
                throw new AppSDKException(AdaptiveErrorInfoHelper.adaptiveStatus2ResultType(status), status.name());
            }
            return response.methods;
        } catch (AppSDKException e) {
            throw attachErrorInfo(e, request, response);
        }
    }

    public AdaptiveJob startAuthenticate(SessionData sessionData, String authenticateId) {
        AdaptiveRequest request = new AdaptiveRequest();
        request.operation = AdaptiveOperation.INIT_ADAPTIVE;
        request.sessionData = sessionData;
        // A transaction is attached only when an id is given.
        if (authenticateId != null) {
            request.transaction = new AdaptiveRequest.Transaction();
            request.transaction.id = authenticateId;
        }
        // Nothing is sent here; AdaptiveJob receives this core and the unsent request.
        return new AdaptiveJob(this, request);
    }

    public AdaptiveJob startRegister(SessionData sessionData) {
        AdaptiveRequest request = new AdaptiveRequest();
        request.operation = AdaptiveOperation.INIT_ADAPTIVE_REG;
        request.sessionData = sessionData;
        return new AdaptiveJob(this, request);
    }

    AppSDKException attachErrorInfo(AppSDKException exception, AdaptiveRequest request, AdaptiveResponse response) {
        if (request != null) {
            // Request values are applied first; when a response exists, its correlation id and
            // method are applied after them.
            AdaptiveErrorInfoHelper.setOperationType(exception, request.operation);
            AdaptiveErrorInfoHelper.setAdaptiveMethod(exception, request.method);
            ErrorInfoHelper.setCorrelationID(exception, request.id);
        }
        if (response != null) {
            ErrorInfoHelper.setCorrelationID(exception, response.id);
            AdaptiveErrorInfoHelper.setAdaptiveMethod(exception, response.method);
        }
        return exception;
    }

    String createCorrelationId(HashMap<String, String> extras) {
        // Without extras or a correlationId key this gives a random UUID; with correlationId "abc"
        // it gives "abc-0", then "abc-1" on the next call from any instance.
        if (extras == null || !extras.containsKey("correlationId")) {
            return UUID.randomUUID().toString();
        } else {
            return String.format("%s-%s", extras.get("correlationId"), idCounter.getAndIncrement());
        }
    }

    AppSdkPlusConfig getConfig() {
        return config;
    }
}
