/*
 * Runs the quick first factor of a sign-in inside the authentication controller. From the
 * auto-start mode, the auth parameters, cached quick auth data and the supported method UIs, it
 * decides which of FIDO and password-based External Auth to offer, and stores them as one-method
 * groups in controller.methodSequences. A refresh either runs a leading FIDO group at once or
 * publishes the groups for the user to pick, and processMethod runs the picked one. After each
 * success or failure the quick type is resolved again to decide whether to drop, reorder or clear
 * groups, restart the adaptive session, or hand over to StateAuto, StateStart or StateComplete,
 * which share the controller's methodSequences, authParams and adaptiveJob.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveCore;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod.QuickType;
import com.dorrotro.android.client.appsdk.adaptive.IMethodUI;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.UserDataCache;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A quick state which runs the first auth factor during the Sign In: FIDO and/or password-based external auth.
 * authParams.get("signInQuickMode") selects the quick methods in the SIGN_IN mode;
 * in the AUTO_FIDO mode only FIDO is used when quick auth data is available.
 */
class StateQuick implements AuthenticationController.IState, AuthenticationController.IFlow {

    /**
     * Shared controller; this state reads and rewrites its methodSequences, authParams,
     * extraParams and adaptiveJob directly.
     */
    private final AuthenticationController controller;

    StateQuick(@NonNull AuthenticationController controller, Context context) {
        this.controller = controller;
        // The adaptive session starts before the quick type is known, so runFidoAuth and
        // runExternalAuth have an adaptiveJob to record completed methods into.
        controller.adaptiveJob = new AdaptiveCore(context, controller.config).startAuthenticate(controller.sessionData, controller.transactionInfo);

        QuickType quickType = resolveQuickType(context);

        // With no quick method available, the controller's method sequences are left as they are;
        // a later refresh resolves QUICK_NONE again and passes control to StateAuto.
        if (QuickType.QUICK_NONE.equals(quickType)) {
            return;
        }

        buildQuickMethods(quickType);
    }

    @Override
    public AuthenticationController.IState onError(ActivityProxy activityProxy, IAuthenticationLiveData data,
                                                   List<AdaptiveMethod> methods, RuntimeException cause) {
        return (AuthenticationController.IState) handleError(activityProxy, data, methods, cause);
    }

    @Override  // AuthenticationController.IFlow
    public AuthenticationController.IFlow onRefreshCompleted(ActivityProxy activityProxy, IAuthenticationLiveData data) {
        // An empty list means every quick group has been consumed or cleared, so the flow
        // continues with the adaptive methods in StateAuto.
        if (controller.methodSequences.isEmpty()) {
            return new StateAuto(controller).refresh(activityProxy, data);
        }

        List<AdaptiveMethod> group = controller.methodSequences.get(0);
        // A FIDO group at the head runs without user input; only the password case needs the UI.
        if ("FIDO Auth".equals(group.get(0).type)) {
            return authenticateWith(activityProxy, data, group);
        }

        // First option is Password
        data.setMethods(controller.methodSequences, MethodUIFactory.Operation.Auth, ResultType.SUCCESS, null);
        // Staying in this state lets processMethod receive the group the user picks from the
        // published list.
        return this;
    }

    @Override // AuthenticationController.IState
    public AuthenticationController.IState processMethod(ActivityProxy activityProxy, IAuthenticationLiveData data, List<AdaptiveMethod> process) {
        return (AuthenticationController.IState) authenticateWith(activityProxy, data, process);
    }

    @Override // AuthenticationController.IFlow
    public AuthenticationController.IFlow refresh(ActivityProxy activityProxy, IAuthenticationLiveData data) {
        // resolveQuickType is re-run on every refresh, so cache or authParams changes made since
        // construction can change the outcome.
        if (QuickType.QUICK_NONE.equals(resolveQuickType(activityProxy.getApplicationContext())) )
        {
            return new StateAuto(controller).refresh(activityProxy, data);
        }

        return onRefreshCompleted(activityProxy, data);
    }

    @Override // AuthenticationController.IState
    public AuthenticationController.IState refreshMethodList(ActivityProxy activityProxy, IAuthenticationLiveData data) {
        return (AuthenticationController.IState) refresh(activityProxy,data);
    }

    /**
     * Builds a local FIDO request with policy checks off from params. A request without quickData
     * is reported as CANCELED before processing, and a non-SUCCESS status is rethrown with its
     * subsystem. On success the response message becomes the method's description before the
     * method is recorded as completed.
     */
    private void runFidoAuth(ActivityProxy activityProxy, List<AdaptiveMethod> methods, HashMap<String, String> params) {
        // Run the FIDO operation directly with the cached quick auth data
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCallerActivityProxy(activityProxy)
                .setCheckPolicy(false).setRemote(false);

        AppSDKPlus.initRpDataWithExtras(rpData, params);

        AppSDK2 appSDK2 = new AppSDK2(activityProxy.getApplicationContext(), controller.config.protocolType);
        if (rpData.quickData == null) {
            throw new AppSDKException(ResultType.CANCELED,
                    "The method is not configured for quick operation");
        }

        AppSDK2.ResponseData responseData = appSDK2.process(rpData, null);

        if (responseData.status != ResultType.SUCCESS) {
            throw new AppSDKException(responseData.status, "Quick Auth failed for "
                    + rpData.quickData.aaid).setSubSystem(responseData.subSystem);
        }

        methods.get(0).description = responseData.message;
        controller.adaptiveJob.addCompletedMethod(methods.get(0));
    }

    /**
     * Only OP_CANCEL from getInitData is treated as failure; any other returned state counts as a
     * completed External Auth method.
     */
    private void runExternalAuth(ActivityProxy activityProxy,List<AdaptiveMethod> methods, HashMap<String, String> params) {
        // Use a simplified IMethodUI api with just authentication
        IMethodUI methodUI = MethodUIFactory.getInstance().createMethodUI(activityProxy, "External Auth", params);

        IMethodUI.OperationState state = methodUI.getInitData(methods,methods.get(0),IMethodUI.OperationType.AUTHENTICATION);

        if (state.equals(IMethodUI.OperationState.OP_CANCEL)) {
            throw new AppSDKException(ResultType.CANCELED);
        }

        controller.adaptiveJob.addCompletedMethod(methods.get(0));
    }

    /**
     * Produces one single-method group per offered method, FIDO first. For example,
     * QUICK_FIDO_OR_EXTERNAL gives [[FIDO Auth],[External Auth]], QUICK_FIDO_ONLY gives [[FIDO
     * Auth]], and QUICK_EXTERNAL_ONLY or QUICK_EXTERNAL_AND_FIDO give [[External Auth]].
     */
    private void buildQuickMethods(QuickType quickType) {
        controller.methodSequences = new ArrayList<>();

        if ((QuickType.QUICK_FIDO_ONLY == quickType) || (QuickType.QUICK_FIDO_OR_EXTERNAL == quickType)) {
            List<AdaptiveMethod> group = new ArrayList<>();
            group.add(new AdaptiveMethod("FIDO Auth", "FIDO Auth"));
            controller.methodSequences.add(group);
        }

        if (QuickType.QUICK_FIDO_ONLY == quickType)  {
            return;
        }

        List<AdaptiveMethod> group = new ArrayList<>();
        group.add(new AdaptiveMethod("External Auth", "Password-based External Auth"));
        controller.methodSequences.add(group);
    }

    /**
     * Not a pure query. In SIGN_IN mode it reads UserDataCache and writes quickAuthData or the
     * quickAuthEnable flags into authParams and extraParams, and it is called again on each
     * refresh, after each success and during error handling.
     */
    private QuickType resolveQuickType(Context context) {
        QuickType quickType = QuickType.QUICK_NONE;

        switch (controller.autoStart) {
            case AUTO_FIDO:
                // AUTO_FIDO relies only on quickAuthData already present in authParams; nothing is
                // read from the cache here.
                if (MethodUIFactory.getInstance().isSupported("FIDO Auth") &&
                        controller.authParams.get("quickAuthData") != null) {
                    quickType = QuickType.QUICK_FIDO_ONLY;
                }
                break;
            case SIGN_IN:
                try {
                    // A missing or unknown signInQuickMode makes valueOf throw
                    // (NullPointerException for null, IllegalArgumentException for an unknown
                    // name), which is mapped to QUICK_NONE.
                    quickType = QuickType.valueOf(controller.authParams.get("signInQuickMode"));
                } catch (RuntimeException e) {
                    quickType = QuickType.QUICK_NONE;
                }
                if (QuickType.QUICK_NONE == quickType) {
                    break;
                }

                // Check the available auth data and modes
                if (QuickType.QUICK_EXTERNAL_ONLY !=  quickType)
                {
                    if (MethodUIFactory.getInstance().isSupported("FIDO Auth") ) {
                        String quickAuthData = null;

                        // Lookup order: an explicit key name wins; otherwise FIDO2-capable
                        // configurations try the "dataFido2" entry, and BOTH or UAF configurations
                        // fall back to the entry looked up with a null key.
                        if (controller.authParams.containsKey("quickAuthDataKeyName")) {
                            quickAuthData = UserDataCache.getInstance(context)
                                    .getQuickAuthData(controller.authParams.get("userName"),
                                            controller.authParams.get("quickAuthDataKeyName"));
                        } else if (ProtocolType.BOTH.equals(controller.config.protocolType)
                                || ProtocolType.FIDO2.equals(controller.config.protocolType)) {
                            quickAuthData = UserDataCache.getInstance(context)
                                    .getQuickAuthData(controller.authParams.get("userName"), "dataFido2");
                        }

                        if ((quickAuthData == null) && (ProtocolType.BOTH.equals(controller.config.protocolType)
                                || ProtocolType.UAF.equals(controller.config.protocolType))) {
                            quickAuthData = UserDataCache.getInstance(context) .getQuickAuthData(controller.authParams.get("userName"), null);
                        }

                        if (quickAuthData != null) {
                            controller.authParams.put("quickAuthData", quickAuthData);
                        } else {
                            // Without cached data FIDO cannot run. QUICK_FIDO_ONLY becomes
                            // QUICK_NONE, while QUICK_FIDO_OR_EXTERNAL and QUICK_EXTERNAL_AND_FIDO
                            // degrade to QUICK_EXTERNAL_ONLY, and the quickAuthEnable flag is set
                            // in both maps.
                            quickType = ((quickType == QuickType.QUICK_FIDO_ONLY) ? QuickType.QUICK_NONE : QuickType.QUICK_EXTERNAL_ONLY);
                            controller.authParams.put("quickAuthEnable", "true");
                            controller.extraParams.put("quickAuthEnable", "true");
                        }

                        if (QuickType.QUICK_NONE == quickType) {
                            break;
                        }
                    } else {
                        // Same downgrade as for missing cached data, but without setting the
                        // quickAuthEnable flags.
                        quickType = ((quickType == QuickType.QUICK_FIDO_ONLY) ? QuickType.QUICK_NONE : QuickType.QUICK_EXTERNAL_ONLY);
                        if (QuickType.QUICK_NONE == quickType) {
                            break;
                        }
                    }
                }

                // Check supported methods
                if ((QuickType.QUICK_FIDO_ONLY == quickType) || MethodUIFactory.getInstance().isSupported("External Auth")) {
                    break;
                }

                // Example: QUICK_FIDO_OR_EXTERNAL with no External UI falls back to
                // QUICK_FIDO_ONLY, while QUICK_EXTERNAL_ONLY or QUICK_EXTERNAL_AND_FIDO end as
                // QUICK_NONE.
                quickType = ((quickType == QuickType.QUICK_FIDO_OR_EXTERNAL) ? QuickType.QUICK_FIDO_ONLY : QuickType.QUICK_NONE);
                break;
            default:
                break;
        }
        return quickType;
    }

    /**
     * Runs the head method of the given group; a type other than the two known ones runs nothing
     * and is handled as a success. Any RuntimeException is routed through handleError instead of
     * propagating.
     */
    public AuthenticationController.IFlow authenticateWith(ActivityProxy activityProxy, IAuthenticationLiveData data,
                                                           List<AdaptiveMethod> methods)
    {
        try {
            switch (methods.get(0).type) {
                case "FIDO Auth":
                    runFidoAuth(activityProxy, methods, controller.authParams);
                    break;
                case "External Auth":
                    runExternalAuth(activityProxy, methods, controller.authParams);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e)  {
            return handleError(activityProxy, data, methods, e);
        }

        // The quick type is resolved again after a success to decide how much of methodSequences
        // has been consumed.
        switch (resolveQuickType(activityProxy.getApplicationContext()))
        {
            case QUICK_FIDO_OR_EXTERNAL: // two steps
                // Either method is enough in this mode, so the remaining alternative is discarded
                // too and refresh moves on to StateAuto.
                controller.methodSequences.clear();
                break;
            case QUICK_EXTERNAL_ONLY:
                controller.methodSequences.remove(0);
                break;
            case QUICK_EXTERNAL_AND_FIDO:
                // In this mode External Auth comes first, and FIDO then runs at once with its own
                // one-method group that is never added to methodSequences. A FIDO success then
                // removes the External group.
                if ("External Auth".equals(methods.get(0).type)) {
                    List<AdaptiveMethod> fidoSequence = new ArrayList<>();
                    fidoSequence.add(new AdaptiveMethod("FIDO Auth", "FIDO Auth"));
                    return authenticateWith(activityProxy, data, fidoSequence);
                } else {
                    controller.methodSequences.remove(0);
                }
                break;
            default:
                controller.methodSequences.remove(0);
                break;
        }
        // refresh ends in StateAuto once methodSequences is empty or the quick type is QUICK_NONE;
        // otherwise it runs or shows the next group.
        return refresh(activityProxy, data);
    }

    public AuthenticationController.IFlow handleError(ActivityProxy activityProxy, IAuthenticationLiveData data,
                                                      List<AdaptiveMethod> methods, RuntimeException cause) {
        // With auto-start enabled the whole authentication ends with the error; no retry or
        // fallback is tried.
        if (controller.isAutoStartEnabled()) {
            return new StateComplete(controller).finishWithError(cause);
        }

        AppSDKException appSDKException = (cause instanceof AppSDKException) ? (AppSDKException) cause :
                new AppSDKException(ResultType.FAILURE, cause);

        // When no group is given, the controller's pending methods stand in for it in reporting
        // and in the checks below.
        List<AdaptiveMethod> methodSequence = (methods != null) ? methods : controller.pendingMethods;

        controller.notifyFailure(activityProxy.getApplicationContext(), cause);
        controller.reportError(activityProxy.getApplicationContext(),  data, methodSequence,cause);

        // Retryable errors, and errors with neither a group nor pending methods, skip to the final
        // restart from StateStart.
        if (!controller.isRetryableError(cause)
                && (methodSequence != null || controller.pendingMethods != null)) {
            ResultType resultType = (cause instanceof  AppSDKException) ?
                    ((AppSDKException) cause).getResultType() : null;

            // resultType is null for non-SDK exceptions, so this restart applies only to an
            // AppSDKException carrying USER_NOT_RESPONSIVE.
            if ((controller.pendingMethods != null) && (ResultType.USER_NOT_RESPONSIVE.equals(resultType))) {
                return ((AuthenticationController.IFlow)new StateStart(controller).init(activityProxy)).refresh(activityProxy, data);
            }

            ResultType type = appSDKException.getResultType();
            // Here the wrapped exception is checked, so a plain RuntimeException counts as
            // FAILURE. For these two results the cached FIDO data is dropped, quickAuthEnable is
            // flagged and the flow continues with adaptive methods in StateAuto.
            if ((type == ResultType.NO_MATCH) || (type == ResultType.KEY_DISAPPEARED_PERMANENTLY))
            {
                controller.authParams.put("quickAuthEnable", "true");
                controller.authParams.remove("quickAuthData");
                return new StateAuto(controller).refresh(activityProxy, data);
            }

        switch (resolveQuickType(activityProxy.getApplicationContext())) {
                case QUICK_FIDO_ONLY: // Restart the flow
                    return ((AuthenticationController.IFlow)new StateStart(controller)
                            .init(activityProxy)).refresh(activityProxy, data);

                case QUICK_FIDO_OR_EXTERNAL:  // reorder dual-sequence
                    if ("FIDO Auth".equals(methodSequence.get(0).type)) {
                        // A failed FIDO group moves to the end, so the next refresh shows the list
                        // with External Auth first instead of running FIDO again automatically.
                        controller.methodSequences.add(controller.methodSequences.remove(0));
                    }
                    break;
                case QUICK_EXTERNAL_AND_FIDO:  // restart the adaptive session
                    if ("FIDO Auth".equals(methodSequence.get(0).type)) {
                        // The job that recorded the External Auth completion is replaced, and the
                        // External group, still at the head of methodSequences, is offered again
                        // on refresh.
                        controller.adaptiveJob = new AdaptiveCore(activityProxy.getApplicationContext(), controller.config)
                                .startAuthenticate(controller.sessionData, controller.transactionInfo);
                    }
                    break;
                default:
                    break;
            }
            return refresh(activityProxy, data);
        }

        return ((AuthenticationController.IFlow)new StateStart(controller).init(activityProxy)).refresh(activityProxy, data);
    }
}
