/*
 * Runs the sign-in state of the authentication flow. Constructing it clears the controller's job
 * and pending methods and starts new session data. refresh either runs authentication first, when
 * there is a pending method, a conditional passkey or a conditional mobile sign-in, or goes
 * straight to onRefreshCompleted. onRefreshCompleted fills the sign-in page with sign-up, passkey
 * and mobile options and records each offered sequence in controller.methodSequences. A chosen
 * sequence goes through processMethodList, which hands off to StateComplete on success, to
 * StateAuto through restoreUserSession when incomplete, or to handleError, which reports the
 * failure, notifies and restarts through StateStart.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.os.Build;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveErrorInfoHelper;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveStatus;
import com.dorrotro.android.client.appsdk.adaptive.signup.SignUpProcessorFactory;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Sign In state. It resets controller.adaptiveJob, the pending methods and the session data.
 * The following <code>refresh()</code> or <code>refreshMethodList()</code>
 * call shows the sign-in page and the sign-in options (passkey, sign in with mobile)
 * depending on the auth params.
 */
class StateSignIn implements AuthenticationController.IState, AuthenticationController.IFlow {

    /**
     * Shared controller whose job, pending methods, session data, auth params and method sequences
     * this state reads and resets.
     */
    private final AuthenticationController controller;

    StateSignIn(AuthenticationController controller) {
        this.controller = controller;
        controller.adaptiveJob = null;
        controller.pendingMethods = null;
        controller.sessionData   = new SessionData();

        // startAuthentication stores the "_conditional" marker, so turning it back into
        // "conditional" here lets a new sign-in state, such as one built when handleError restarts
        // through StateStart, offer the conditional passkey again.
        if ("_conditional".equals(controller.authParams.get("userMediation"))) {
            controller.authParams.put("userMediation","conditional");
        }
    }

    private boolean isSignInWithMobileConditional() {
        return ((controller.authParams != null)
                && (AuthenticationController.OobState.CONDITIONALLY.name().equals(controller.authParams.get("signInWithMobile"))));
    }

    private boolean isSignInWithMobileAlways() {
        return ((controller.authParams != null)
                && (AuthenticationController.OobState.ALWAYS.name().equals(controller.authParams.get("signInWithMobile"))));
    }

    /**
     * True only when userMediation is exactly "conditional" (not the "_conditional" marker), the
     * API level is 28 or higher, and the protocol type is BOTH or FIDO2.
     */
    private boolean isConditionalPasskeyEnabled() {
        return (controller.authParams != null)
                && "conditional".equals(controller.authParams.get("userMediation"))
                && (Build.VERSION.SDK_INT >= 28)
                && (controller.config.protocolType.equals(ProtocolType.BOTH)
                || controller.config.protocolType.equals(ProtocolType.FIDO2));
    }

    @Override
    public AuthenticationController.IState onError(ActivityProxy activityProxy, IAuthenticationLiveData data,
                                                   List<AdaptiveMethod> methods, RuntimeException cause) {
        return (AuthenticationController.IState) handleError(activityProxy, data, methods, cause);
    }

    @Override  // AuthenticationController.IFlow
    public AuthenticationController.IFlow onRefreshCompleted(ActivityProxy activityProxy, IAuthenticationLiveData data) {
        // With no live data there is nothing to show, so the state stays unchanged.
        if (data == null) return this;

        data.showSignInPage(controller.authParams);

        // Offer sign up when it is enabled
        if (controller.signUpParams.containsKey("enabled") && controller.signUpParams.get("enabled").equals("true")
                && SignUpProcessorFactory.getInstance() != null)
            data.showSignUpOption(controller.signUpParams);

        // Retry the pending method if it is still offered
        AuthenticationController.IFlow result = this;
        boolean passkeyEnabled = false;
        boolean oobSelected = false;

        if (controller.pendingMethods != null) {
           // Only the first pending method's type is looked up. If a sequence for it is still
           // found, it is processed at once and the page setup below is skipped. pendingMethods is
           // cleared first, so the processing or refresh that follows does not retry it again.
           List<AdaptiveMethod> groupedMethods = controller.findSingleMethodSequence(controller.pendingMethods.get(0).type);
           List<AdaptiveMethod> pendingMethods = controller.pendingMethods;

           controller.pendingMethods = null;
           if (groupedMethods != null) {
               return processMethodList(activityProxy, data, groupedMethods);
           }

           // When the method is no longer offered, it is reported as a server verification error.
           // handleError's flow becomes the return value, but the page setup below still runs on
           // this state.
           result = handleError(activityProxy, data, pendingMethods, new AppSDKException(ResultType.SERVER_VERIFICATION_ERROR));
        }

        // The list is rebuilt on every pass, so only the options shown this time stay selectable.
        controller.methodSequences = new ArrayList<>();

        // Passkey and mobile options are added only when an adaptive job exists. The constructor
        // clears the job, so a plain first display without authentication shows neither.
        if (controller.adaptiveJob != null) {
            if (isConditionalPasskeyEnabled()) {
                List<AdaptiveMethod> methodList = controller.findSingleMethodSequence("FIDO Auth");
                if (methodList != null) {
                    controller.methodSequences.add(methodList);
                    data.showPasskeyMethod(methodList);
                    passkeyEnabled = true;
                }
            }

            if (isSignInWithMobileConditional() || isSignInWithMobileAlways()) {
                List<AdaptiveMethod> methodList = controller.findSingleMethodSequence("FIDO OOB Auth");
                if (methodList != null) {
                    controller.methodSequences.add(methodList);
                    data.showOobMethod(methodList);
                    oobSelected = true;
                }
            }
        }

        // The result is reported even when it is false, so the page gets a passkey outcome on
        // every pass.
        data.onPasskeyCheckResult(passkeyEnabled);

        // With ALWAYS, the mobile option is shown even when the job did not supply it. In that
        // case a one-element list holding a "FIDO OOB Auth" method with a null second argument is
        // used.
        if (isSignInWithMobileAlways() && !oobSelected) {
            List<AdaptiveMethod> methodList = new ArrayList<>();
            methodList.add(new AdaptiveMethod("FIDO OOB Auth", null));

            controller.methodSequences.add(methodList);
            data.showOobMethod(methodList);
        }

        return result;
    }

    @Override // AuthenticationController.IState
    public AuthenticationController.IState processMethod(ActivityProxy activityProxy, IAuthenticationLiveData data, List<AdaptiveMethod> process) {
        return (AuthenticationController.IState) processMethodList(activityProxy, data, process);
    }

    @Override // AuthenticationController.IFlow
    public AuthenticationController.IFlow refresh(ActivityProxy activityProxy, IAuthenticationLiveData data) {
        if (data == null) return this;

        // Authentication runs only when a pending method must be retried or a conditional option
        // is enabled. methodSequences is nulled first, so a non-null value after SUCCESS means it
        // was filled during runAuthentication, and this state then stays in place instead of
        // finishing.
        if ((controller.pendingMethods != null) || isConditionalPasskeyEnabled() || isSignInWithMobileConditional()) {
            controller.methodSequences = null;

            try {
                AdaptiveStatus status = controller.runAuthentication(activityProxy);
                switch (status) {
                    case SUCCESS:
                        if (controller.methodSequences != null) {
                            return this;
                        }
                        return new StateComplete(controller).finishAuthentication(activityProxy, data, null);
                    case INCOMPLETE:
                        return onRefreshCompleted(activityProxy, data);
                    default:
                        // Any other status becomes an exception. It is caught below together with
                        // any RuntimeException from runAuthentication, and handleError receives
                        // null methods, so it falls back to the pending methods.
                        throw AdaptiveErrorInfoHelper.getAppSDKException(status, activityProxy.getApplicationContext());
                }
            } catch (RuntimeException e) {
                return handleError(activityProxy, data, null, e);
            }
        }

        return onRefreshCompleted(activityProxy, data);
    }

    @Override // AuthenticationController.IState
    public AuthenticationController.IState refreshMethodList(ActivityProxy activityProxy, IAuthenticationLiveData data) {
        return (AuthenticationController.IState)refresh(activityProxy,data);
    }

    @Override  // IState AuthenticationController
    public AuthenticationController.IState startAuthentication(ActivityProxy activityProxy, IAuthenticationLiveData data, String username, HashMap<String, String> params) {
        if (params != null)
            controller.authParams.putAll(params);

        // Swapping "conditional" for "_conditional" keeps isConditionalPasskeyEnabled false while
        // this explicit sign-in proceeds; the constructor swaps it back.
        if ((controller.authParams != null) && "conditional".equals(controller.authParams.get("userMediation"))) {
            controller.authParams.put("userMediation","_conditional");
        }

        // The user name goes into both the session data and the auth params; it may be null if the
        // caller passes none.
        controller.sessionData.put("userName", username);
        controller.authParams.put("userName", username);

        StateQuick stateQuick = new StateQuick(controller, activityProxy.getApplicationContext());
        return (AuthenticationController.IState)stateQuick.refresh(activityProxy,data);
    }

    public AuthenticationController.IFlow processMethodList(ActivityProxy activityProxy, IAuthenticationLiveData data, List<AdaptiveMethod> methodList) {
        // A null list names no method, so the quick state decides how to continue.
        if (methodList == null) {
            return new StateQuick(controller, activityProxy.getApplicationContext()).refresh(activityProxy, data);
        }

        try {
            AdaptiveStatus status = controller.processSelectedMethod(activityProxy, methodList);
            // A null status is not an error; this state simply refreshes again.
            if (status == null) return ((AuthenticationController.IFlow) refresh(activityProxy,data));

            switch (status) {
                case SUCCESS:
                  return new StateComplete(controller).finishAuthentication(activityProxy, data, methodList);
                case INCOMPLETE:
                    return ((AuthenticationController.IFlow)restoreUserSession(activityProxy,data));
                default:
                    throw AdaptiveErrorInfoHelper.getAppSDKException(status , activityProxy.getApplicationContext());
            }
        } catch (RuntimeException e) {
            return handleError(activityProxy, data, methodList, e);
        }
    }

    public AuthenticationController.IFlow handleError(ActivityProxy activityProxy, IAuthenticationLiveData data,
                                                      List<AdaptiveMethod> methods, RuntimeException cause) {

        // When the caller passes no methods, the pending methods are used. The error is reported
        // against a sequence only when one exists and live data is present, but the failure
        // notification below always happens.
        List<AdaptiveMethod> methodSequence = (methods != null) ? methods : controller.pendingMethods;

        if ((methodSequence != null) && (data != null)) {
            controller.reportError(activityProxy.getApplicationContext(), data, methodSequence, cause);
        }

        // 1. Notify user about the failure
        controller.notifyFailure(activityProxy.getApplicationContext(), cause);
        // 2. A system cancel finishes the flow; otherwise restart from the start state
        if ((cause instanceof AppSDKException) &&  ResultType.SYSTEM_CANCELED.equals(((AppSDKException)cause).getResultType())) {
            // A system cancel ends the flow with the error instead of restarting.
            return new StateComplete(controller).finishWithError(cause);
        }

        // init may already have refreshed the new state with null data when auto-start is enabled.
        // Without a method sequence only the page completion runs; with one, a full refresh may
        // run authentication again. The casts rely on the state classes implementing both
        // interfaces.
        AuthenticationController.IFlow resultState = ((AuthenticationController.IFlow)new StateStart(controller).init(activityProxy));
        return  (methodSequence == null) ? resultState.onRefreshCompleted(activityProxy,data) : resultState.refresh(activityProxy,data);
    }

    public AuthenticationController.IFlow restoreUserSession(ActivityProxy activityProxy, IAuthenticationLiveData data) {
        // adaptiveJob is dereferenced unchecked, so this must only be reached after a job exists,
        // as when processSelectedMethod returns INCOMPLETE. If the job has a user name, new
        // session data seeded with it is pushed into the job and the auth params before StateAuto
        // continues.
        if (controller.adaptiveJob.getUserName() != null) {
            controller.sessionData   = new SessionData();
            controller.sessionData.put("userName"     ,  controller.adaptiveJob.getUserName());
            controller.adaptiveJob.updateSessionData(controller.sessionData);
            controller.authParams.put("userName"     ,  controller.adaptiveJob.getUserName());
        }

        return new StateAuto(controller).refresh(activityProxy,data);
    }
}
