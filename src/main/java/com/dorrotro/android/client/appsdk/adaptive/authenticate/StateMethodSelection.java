/*
 * Handles the flow in which the user chooses a method sequence. refresh runs authentication and,
 * when incomplete, onRefreshCompleted either resumes a pending choice that is still offered or
 * publishes the sequences to the live data and waits. processMethods runs the chosen sequence
 * through the controller; SUCCESS finishes and INCOMPLETE hands over to StateAuto.refresh.
 * Failures go to handleFailure, which reports them and then reloads the list, restarts from
 * StateStart or finishes with the error. Like StateAuto, it keeps no state of its own and works on
 * the shared controller.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveErrorInfoHelper;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveStatus;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.List;

class StateMethodSelection implements AuthenticationController.IState, AuthenticationController.IFlow {

    private final AuthenticationController controller;

    StateMethodSelection(AuthenticationController controller) {
        this.controller = controller;
    }

    @Override
    public AuthenticationController.IState refreshMethodList(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {

        return (AuthenticationController.IState) refresh(activityProxy, liveData);
    }

    @Override
    public AuthenticationController.IState processMethod(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods) {
        return (AuthenticationController.IState) processMethods(activityProxy, liveData, methods);
    }

    @Override
    public AuthenticationController.IState onError(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods, RuntimeException e) {
        return (AuthenticationController.IState) handleFailure(activityProxy, liveData, methods, e);
    }

    /**
     * Branches like StateAuto.refresh but without reporting failed methods: SUCCESS with sequences
     * left returns this state, and unexpected statuses are thrown and handled by handleFailure
     * with no methods.
     */
    @Override
    public AuthenticationController.IFlow refresh(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {
        try {
            AdaptiveStatus adaptiveStatus = controller.runAuthentication(activityProxy);

            switch (adaptiveStatus) {
                case SUCCESS: // when no more methods
                    if (controller.methodSequences == null) {
                        return new StateComplete(controller).finishAuthentication(activityProxy, liveData, null);
                    }
                    break;

                case INCOMPLETE: // show sequences
                    return onRefreshCompleted(activityProxy, liveData);

                default:
                    throw AdaptiveErrorInfoHelper.getAppSDKException(adaptiveStatus, activityProxy.getApplicationContext());
            }
        } catch (RuntimeException e) {
            return handleFailure(activityProxy, liveData, null, e);
        }
        return this;
    }

    public AuthenticationController.IFlow processMethods(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods) {
        try {
            AdaptiveStatus adaptiveStatus = controller.processSelectedMethod(activityProxy, methods);

            if (adaptiveStatus == null) {
                // no status: refresh the method list
                return refresh(activityProxy, liveData);
            }
            switch (adaptiveStatus) {
                case SUCCESS:
                    return new StateComplete(controller).finishAuthentication(activityProxy, liveData, methods);
                case INCOMPLETE:
                    // A partly completed sequence continues in the automatic state, which may pick
                    // the next method itself.
                    return new StateAuto(controller).refresh(activityProxy, liveData);
                default:
                    throw AdaptiveErrorInfoHelper.getAppSDKException(adaptiveStatus, activityProxy.getApplicationContext());
            }
        } catch (RuntimeException e) {
            return handleFailure(activityProxy, liveData, methods, e);
        }
    }

    /**
     * Unlike StateAuto.error, the exception is passed to notifyFailure unchanged and without added
     * data, and it is reported to the live data in every mode except AUTO_NONE.
     */
    public AuthenticationController.IFlow handleFailure(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods, RuntimeException e) {
        if (methods == null) {
            methods = controller.pendingMethods; // null is a valid value
        }
        controller.notifyFailure(activityProxy.getApplicationContext(), e);

        if (!AuthenticationController.AutoStart.AUTO_NONE.equals(controller.autoStart)) {
            controller.reportError(activityProxy.getApplicationContext(), liveData, methods, e);
        }

        // refresh the method list so another method can be selected
        if (!controller.isRetryableError(e) && (methods != null || controller.pendingMethods != null)
                && (!AuthenticationController.AutoStart.AUTO_NONE.equals(controller.autoStart) || controller.methodSequences.size() >= 2)
                && (!AuthenticationController.AutoStart.SIGN_IN.equals(controller.autoStart) || !controller.methodSequences.isEmpty())) {
            // The list is reloaded only for a non-retryable error with a known method, when
            // AUTO_NONE has at least two sequences and SIGN_IN has any, and not when a pending
            // method got USER_NOT_RESPONSIVE; for example AUTO_NONE with one sequence falls
            // through, since there is nothing else to choose.
            ResultType resultType = (e instanceof AppSDKException) ? ((AppSDKException) e).getResultType() : null;

            if (controller.pendingMethods == null || !ResultType.USER_NOT_RESPONSIVE.equals(resultType)) {
                return refresh(activityProxy, liveData);
            }
        }
        // Modes without auto-start enabled, except AUTO_NONE, restart from StateStart; every other
        // case finishes with the error.
        if (!controller.isAutoStartEnabled() && !AuthenticationController.AutoStart.AUTO_NONE.equals(controller.autoStart)) {
            return ((AuthenticationController.IFlow) new StateStart(controller).init(activityProxy)).refresh(activityProxy, liveData);
        }
        return new StateComplete(controller).finishWithError(e);
    }

    @Override
    public AuthenticationController.IFlow onRefreshCompleted(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {
        List<AdaptiveMethod> methods;

        // The pending choice is resumed only if a sequence with the same length and matching type
        // names in order is still listed; External Auth reuses the pending instances.
        if (controller.pendingMethods != null) {
            outerLoop:
            for (List<AdaptiveMethod> seq : controller.methodSequences) { // <-- search of repeated methods list
                if (controller.pendingMethods.size() != seq.size()) {
                    continue;
                }
                for (int i = 0; i < controller.pendingMethods.size(); i++) {
                    if (!controller.pendingMethods.get(i).isSameTypeName(seq.get(i))) {
                        continue outerLoop;
                    }
                }
                methods = controller.pendingMethods.get(0).type.equals("External Auth")
                        ? controller.pendingMethods
                        : seq;
                controller.pendingMethods = null;
                return processMethods(activityProxy, liveData, methods);
            }
            // Thrown outside any try, so it reaches the caller; from refresh it is caught and sent
            // to handleFailure.
            throw new AppSDKException(ResultType.USER_NOT_RESPONSIVE, "Selected method no longer available");
        }
        // Transaction info selects the transaction variant of the method UI; the list is published
        // as SUCCESS, and this state then waits for processMethod.
        MethodUIFactory.Operation operation = controller.transactionInfo != null ? MethodUIFactory.Operation.Trans : MethodUIFactory.Operation.Auth;
        liveData.setMethods(controller.methodSequences, operation, ResultType.SUCCESS, null);
        return this;
    }
}
