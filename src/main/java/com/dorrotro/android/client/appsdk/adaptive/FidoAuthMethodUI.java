/*
 * Drives a FIDO authentication step in the adaptive flow by passing the server's FIDO message to
 * the local SDK and handing its reply back to the server. getInitData accepts the step only while
 * the first server method is PENDING and finish has not run. getUpdateData then runs the message
 * through AppSDK2 and stores the reply under "message" in the method data. The finished flag is
 * shared state: once finish sets it, both getInitData and getUpdateData return OP_CANCEL.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;
import java.util.List;

public class FidoAuthMethodUI implements IMethodUI
{
    public static final String FIDO_METHOD_TYPE = "FIDO Auth";
    public static final String FIDO_DATA_MESSAGE_KEY = "message";
    public static final String FIDO_DATA_PROTOCOL_KEY = "protocol";

    /**
     * Set by finish and never cleared, so an instance serves a single operation.
     */
    private boolean finished = false;
    private final ActivityProxy activityProxy;
    private final HashMap<String, String> extras;

    FidoAuthMethodUI(ActivityProxy activityProxy, HashMap<String, String> extras) {
        this.activityProxy = activityProxy;
        this.extras = extras;
    }

    /**
     * Builds a fresh request context on each call, with policy checking off and local rather than
     * remote processing, then applies the caller's extras on top. A new AppSDK2 using
     * ProtocolType.BOTH handles the message.
     */
    private AppSDK2.ResponseData processFidoMessage(String message) {
        AppSDK2.RPData rpData = new AppSDK2.RPData()
                .setCallerActivityProxy(activityProxy)
                .setCheckPolicy(false)
                .setRemote(false);
        AppSDKPlus.initRpDataWithExtras(rpData, extras);
        final AppSDK2 fidoAPI = new AppSDK2(
                activityProxy.getApplicationContext(),
                ProtocolType.BOTH);

        return fidoAPI.process(rpData, message);
    }

    /**
     * Returns null when the method, its data or the "message" key is absent, so an incomplete
     * payload gives null instead of an exception.
     */
    public static String getFidoMessage(AdaptiveMethod method) {
        String fidoMessage = null;

        if (method != null && method.data != null) {
            Gson gson = new Gson();
            final JsonObject jsonObject = gson.toJsonTree(method.data).getAsJsonObject();
            if (jsonObject != null && jsonObject.has(FIDO_DATA_MESSAGE_KEY)) {
                fidoMessage = jsonObject.get(FIDO_DATA_MESSAGE_KEY).getAsString();
            }
        }

        return fidoMessage;
    }

    @Override
    public OperationState getInitData(List<AdaptiveMethod> adaptiveMethods, AdaptiveMethod currentMethod, OperationType operationType) {
        // Only the first entry is examined, so the list must hold at least one method.
        final AdaptiveMethod serverFidoMethod = adaptiveMethods.get(0);
        if (!finished) {
            if (serverFidoMethod.state.equals("PENDING")) {
                currentMethod.copyFrom(serverFidoMethod);
                return OperationState.OP_UPDATE;
            }
        }
        return OperationState.OP_CANCEL;
    }

    @Override
    public void finish(AdaptiveMethod method) {
        finished = true;

        // When data is present it must contain "message". That message is processed through the
        // SDK, and the response is discarded.
        if (method != null) {
            JsonObject data = method.data;
            if (data != null) {
                String fidoMessage = data.get(FIDO_DATA_MESSAGE_KEY).getAsString();
                processFidoMessage(fidoMessage);
            }
        }
    }

    @Override
    public OperationState getUpdateData(AdaptiveMethod currentMethod) {
        if (finished) {
            return OperationState.OP_CANCEL;
        }

        switch (currentMethod.state) {
            case "PENDING": {
                final String fidoMessage = getFidoMessage(currentMethod);

                try {
                    final AppSDK2.ResponseData responseData = processFidoMessage(fidoMessage);
                    // SUCCESS replaces the whole method data with just the SDK reply, e.g.
                    // {"message": <reply>}. CANCELED ends the step. Any other status becomes an
                    // AppSDKException carrying the SDK's additional data and subsystem.
                    switch (responseData.status) {
                        case SUCCESS:
                            final JsonObject uiData = new JsonObject();
                            uiData.addProperty(FIDO_DATA_MESSAGE_KEY, responseData.message);
                            currentMethod.data = uiData;
                            break;
                        case CANCELED:
                            return OperationState.OP_CANCEL;
                        default:
                            throw new AppSDKException(responseData.status)
                                .setAdditionalData(responseData.additionalData)
                                .setSubSystem(responseData.subSystem);
                    }
                } catch (AppSDKException e) {
                    // Attaches the current method to the exception before rethrowing it, so the
                    // error that reaches the caller identifies the failing method.
                    AdaptiveErrorInfoHelper.setAdaptiveMethod(e, currentMethod);
                    throw e;
                }

                return OperationState.OP_UPDATE;
            }

            case "SUCCEEDED": {
                return OperationState.OP_SUCCESS;
            }

            default: {
                break;
            }
        }

        // States other than PENDING and SUCCEEDED fall through to OP_INIT.
        return OperationState.OP_INIT;
    }
}
