/*
 * Ends an authentication that stopped without completing. finish sets the job result status by
 * auto-start mode, resolves the controller's result promise, and stops the auth timer. AUTO_CHECK
 * reports SUCCESS, AUTO_ANY reports INCOMPLETE, and other modes leave the status as it was. Errors
 * that reach this state are ignored.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveStatus;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Promise;

import java.util.List;

class StateIncomplete implements AuthenticationController.IState, AuthenticationController.IFlow {

    private final AuthenticationController controller;

    StateIncomplete(AuthenticationController controller) {
        this.controller = controller;
    }

    public AuthenticationController.IFlow finish() {
        switch (controller.autoStart) {
            case AUTO_CHECK:
                controller.adaptiveJob.getResult().status = AdaptiveStatus.SUCCESS;
                break;
            case AUTO_ANY:
                controller.adaptiveJob.getResult().status = AdaptiveStatus.INCOMPLETE;
                break;
            default:
                break;
        }
        // The promise is cleared before resolving, so a second finish call finds null and resolves
        // nothing.
        Promise p = controller.resultPromise;
        controller.resultPromise = null;
        if(p != null)
            p.resolve(controller.adaptiveJob.getResult());
        AuthenticationController.Metrics.endAuthTimer();
        return this;
    }

    @Override
    public AuthenticationController.IState onError(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods, RuntimeException e) {
        return this;
    }
}
