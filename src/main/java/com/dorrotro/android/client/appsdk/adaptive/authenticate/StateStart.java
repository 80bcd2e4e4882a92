/*
 * Chooses the first state of an authentication flow from controller.autoStart after ending the
 * auth timer. SIGN_IN, AUTO_FIDO and AUTO_NONE map to their own states, and any other value maps
 * to StateAuto.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import com.dorrotro.android.client.utils.ActivityProxy;

class StateStart implements AuthenticationController.IState, AuthenticationController.IFlow {
    private final AuthenticationController controller;

    StateStart(AuthenticationController controller) {
        this.controller = controller;
    }

    @Override // AuthenticationController.IState
    public AuthenticationController.IState init(ActivityProxy activityProxy) {
        AuthenticationController.Metrics.endAuthTimer();

        AuthenticationController.IState result;
        switch (controller.autoStart) {
            case SIGN_IN:
                result = new StateSignIn(controller);
                break;
            case AUTO_FIDO:
                result = new StateQuick(controller,activityProxy.getApplicationContext());
                break;
            case AUTO_NONE:
                result = new StateMethodSelection(controller);
                break;
            default:
                result = new StateAuto(controller);
       }

        // With auto-start enabled, the chosen state refreshes at once with null data; otherwise it
        // is returned for the caller to refresh later.
        return controller.isAutoStartEnabled() ? result.refreshMethodList(activityProxy,null) : result;
    }
}
