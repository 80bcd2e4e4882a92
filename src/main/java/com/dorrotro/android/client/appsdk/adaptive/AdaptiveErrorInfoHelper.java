/*
 * Translates adaptive-authentication statuses into AppSDKException results and attaches adaptive
 * details to such exceptions. A status is first mapped to a ResultType, then wrapped with its
 * Context-resolved message, and the setters add the method and operation to the exception.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ErrorInfoHelper;
import com.dorrotro.android.client.appsdk.ResultType;

public class AdaptiveErrorInfoHelper extends ErrorInfoHelper {

    public static ResultType adaptiveStatus2ResultType(AdaptiveStatus status) {
        // Any status not matched by a case below stays FAILURE.
        ResultType result = ResultType.FAILURE;
        switch (status) {
            case SUCCESS: { result = ResultType.SUCCESS; break;}
            case INTERNAL_SERVER_ERROR:
            case UNACCEPTABLE_CONTENT:
            case BAD_REQUEST:
            { result = ResultType.SERVER_ERROR; break;}
            case OPERATION_EXPIRED: {result = ResultType.USER_NOT_RESPONSIVE; break;}
            case SECURITY_EXCEPTION:
            case RULESET_VERIFICATION_EXCEPTION: {result = ResultType.SERVER_VERIFICATION_ERROR; break;}
            case REGISTRATION_NOT_FOUND: {result = ResultType.SERVER_REG_NOT_FOUND; break;}
            case USER_CANCELED: {result = ResultType.CANCELED; break;}
            case MAX_ATTEMPTS_REACHED: {result = ResultType.USER_LOCKOUT; break;}
        }
        return result;
    }

    /**
     * The message text comes from the status itself, resolved with the given Context.
     */
    public static AppSDKException getAppSDKException(AdaptiveStatus status, Context context) {
        return new AppSDKException(adaptiveStatus2ResultType(status), status.getMessage(context));
    }

    public static void setAdaptiveMethod(AppSDKException exception, AdaptiveMethod method) {
        if (method != null) {
            JsonObject data = exception.getAdditionalData();
            // Existing additional data is reused so its other keys survive, and only the
            // adaptiveMethod key is replaced.
            if (data == null) {
                data = new JsonObject();
            }
            data.add("adaptiveMethod", new Gson().toJsonTree(method, AdaptiveMethod.class));
            // Setting it back matters when a new JsonObject was created above.
            exception.setAdditionalData(data);
        }
    }

    public static void setOperationType(AppSDKException exception, AdaptiveOperation operation) {
        // A null operation leaves the exception untouched; otherwise the enum constant's name is
        // passed on.
        if (operation != null) {
            ErrorInfoHelper.setOperationType(exception, operation.name());
        }
    }
}
