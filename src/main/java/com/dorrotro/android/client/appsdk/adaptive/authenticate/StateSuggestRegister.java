/*
 * Ends an authentication run and may first offer registration to the user. When the controller
 * auto-starts sign-in and the extra parameter "suggestRegEnabled" is the string "true", refresh
 * asks the adaptive UI for a registration suggestion and stores it as the job result's next
 * result. It then resolves the controller's pending promise with the job result and stops the auth
 * timer. A failure is handled the same way unless the session is bad or the server marks the
 * suggestion as enforced. In those two cases the flow restarts from StateStart.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveUI;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AuthenticationController.IFlow;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AuthenticationController.IState;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Promise;

import java.util.List;

class StateSuggestRegister implements IState, IFlow {
    private final AuthenticationController controller;
    StateSuggestRegister(AuthenticationController controller) {
        this.controller = controller;
    }
    /**
     * Errors leave the flow in this state; no recovery or retry starts here.
     */
    @Override
    public AuthenticationController.IState onError(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> activeMethods, RuntimeException e) {
        return this;
    }

    @Override
    public IFlow refresh(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {
        try {
            if (AuthenticationController.AutoStart.SIGN_IN == controller.autoStart) {
                // The comparison is with the string "true", so a Boolean stored under this key
                // does not turn the suggestion on.
                final Object suggestReg = controller.extraParams.get("suggestRegEnabled");
                if ("true".equals(suggestReg)) {
                    controller.adaptiveJob.getResult().nextResult =
                            new AdaptiveUI(controller.config)
                                .suggestRegister(
                                    activityProxy, controller.adaptiveJob.getResult().sessionData,
                                    controller.extraParams);
                }
            }
            // The field is read and cleared before resolving, so each pending promise is resolved
            // at most once. A later refresh finds null and skips resolving.
            final Promise resultPromise = controller.resultPromise;
            controller.resultPromise = null;
            if (resultPromise != null) {
                resultPromise.resolve(controller.adaptiveJob.getResult());
            }
            AuthenticationController.Metrics.endAuthTimer();

        } catch (RuntimeException re) {
            // Only AppSDKException carries a result type and additional data; other runtime
            // exceptions yield null for both.
            ResultType resultType = (re instanceof AppSDKException) ? ((AppSDKException) re).getResultType() : null;
            if (resultType != ResultType.BAD_SESSION) {
                boolean enforce = false;
                JsonObject additionalData = (re instanceof AppSDKException) ? ((AppSDKException) re).getAdditionalData() : null;
                if (additionalData != null) {
                    JsonElement jsonElement = additionalData.get("SuggestionStatus");
                    // A "SuggestionStatus" of "ENFORCE" means the suggestion cannot be skipped.
                    // The run is then not completed here and falls through to a restart.
                    if (jsonElement != null && jsonElement.getAsString().equals("ENFORCE")) {
                        enforce = true;
                    }
                }
                // Any other failure is treated like success: the caller receives the job result as
                // it stands, and the flow stays in this state.
                if (!enforce) {
                    final Promise resultPromise = controller.resultPromise;
                    controller.resultPromise = null;
                    if (resultPromise != null) {
                        resultPromise.resolve(controller.adaptiveJob.getResult());
                    }
                    AuthenticationController.Metrics.endAuthTimer();
                    return this;
                }
            }
            // Reached for BAD_SESSION or an enforced suggestion. A fresh StateStart is initialised
            // and refreshed, and its flow replaces this one.
            return ((IFlow) new StateStart(controller).init(activityProxy))
                    .refresh(activityProxy, liveData);
        }

        return this;
    }
}
