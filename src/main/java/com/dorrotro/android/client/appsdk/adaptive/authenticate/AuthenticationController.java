package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveCore;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveJob;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveStatus;
import com.dorrotro.android.client.appsdk.adaptive.MethodBehavior;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.IOperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.EventQueue;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Controller for Authentication phase. Navigates among states. Provides callbacks
 */
public class AuthenticationController {

    public enum OobState {
        ALWAYS,
        CONDITIONALLY,
        NEVER
    }

    /**
     * Order of methods
     * <p>
     * AutoStart is NO:
     * 1.First method - Show sign-in page. The first method sequence selected.
     * 2.Refresh - Show method list for a Sign in Page
     * <p>
     * AutoStart is FIDO:
     * 1.Select FIDO method:
     * 1.1 Refreshed method list contains FIDO method - Show sign-in page. The first method sequence selected.
     * 1.2 Refreshed method list does not contain FIDO method - Show method list with a Sign in Page
     * <p>
     * AutoStart is ANY but not FIDO:
     * 1 Refreshed list contains one method, auto start - auto select and start operation
     * 2 Refreshed list contains one method, auto start is disabled - show method list with no Sign in Page
     * 3 Refreshed list contains more than one method, auto starts are disabled - show method list with no Sign in Page
     * 4.Refresh - Show method list for a Sign in Page
     */
    public enum AutoStart {
        AUTO_NONE,   // don't start auto, show Sign In screen

        AUTO_FIDO,   // show sign-in screen until user dismiss it

        AUTO_ANY,    // show evoking methods if more then one auto-starting method or on auto-starting method is disabled

        AUTO_CHECK,   // run automatically when cannot unlock, don't show ui

        SIGN_IN        // shows sign in page
    }

    /**
     * Each event returns the next state. An event a state does not accept throws
     * IllegalStateException. Callers catch it as a RuntimeException and pass it to onError of that
     * same state.
     */
    interface IState {
        default IState init(ActivityProxy activity) {
            throw new IllegalStateException(); // Unexpected
        }

        default IState refreshMethodList(ActivityProxy proxy, IAuthenticationLiveData data) {
            throw new IllegalStateException(); // Unexpected
        }

        default IState startAuthentication(ActivityProxy proxy, IAuthenticationLiveData data, String transactionInfo, HashMap<String, String> authParams) {
            throw new IllegalStateException(); // Unexpected
        }

        default IState processMethod(ActivityProxy context, IAuthenticationLiveData data, List<AdaptiveMethod> methods) {
            throw new IllegalStateException(); // Unexpected
        }

        default IState onError(ActivityProxy activity, IAuthenticationLiveData data, List<AdaptiveMethod> methods, RuntimeException e) {
            throw new IllegalStateException(); // Unexpected
        }

    }

    /**
     * Same contract as IState. Each step returns the next flow, and steps that are not overridden
     * throw IllegalStateException.
     */
    interface IFlow {
        default IFlow onRefreshCompleted(ActivityProxy activity, IAuthenticationLiveData data) {
            throw new IllegalStateException(); // Unexpected
        }

        default IFlow refresh(ActivityProxy activity, IAuthenticationLiveData data) {
            throw new IllegalStateException(); // Unexpected
        }

        default IFlow finishAuthentication(ActivityProxy activity, IAuthenticationLiveData data, List<AdaptiveMethod> methods) {
            throw new IllegalStateException(); // Unexpected
        }

        default IFlow finishWithError(RuntimeException e) {
            throw new IllegalStateException(); // Unexpected
        }
    }

    AdaptiveJob adaptiveJob;
    final AppSdkPlusConfig config;
    SessionData sessionData;
    String transactionInfo;
    List<List<AdaptiveMethod>> methodSequences;
    final HashMap<String, String> authParams = new HashMap<>();
    final HashMap<String, String> extraParams = new HashMap<>();

    final HashMap<String, String> signUpParams = new HashMap<>();   //Parameters for SignUp

    final List<MethodBehavior> methodBehaviors;
    AutoStart autoStart = AutoStart.AUTO_NONE;
    Promise resultPromise = new Promise();
    IState state;
    /**
     * Filled only when processSelectedMethod has to create a new job first.
     */
    List<AdaptiveMethod> pendingMethods = null;   // for methods that should be executed after network operation

    /**
     * All state changes run as events on this queue. The field state is only assigned inside these
     * events.
     */
    final EventQueue eventQueue = new EventQueue();

    static class Metrics {

        /**
         * Runs inline when already on the main looper, otherwise posts. A posted timer update may
         * therefore happen after the caller has moved on.
         */
        private static void runOnMainThread(final Runnable runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        }

        static void startAuthTimer() {
            // The start, update and end calls must share this metric name to act on the same
            // timer.
            runOnMainThread(() -> Tabulator.getInstance().startTimer("adaptiveAuthTime"));
        }

        static void updateAuthTimer(Context context) {
            runOnMainThread(() -> Tabulator.getInstance().updateMetricTime(context, "adaptiveAuthTime"));
        }

        static void endAuthTimer() {
            runOnMainThread(() -> Tabulator.getInstance().endTimer("adaptiveAuthTime"));
        }
    }

    /**
     * Receiver of SessionData
     */
    private class SessionDataListener implements IOperationResultListener {

        @Override
        public void onSessionDataUpdated(SessionData sessionData) {
            setSessionData(sessionData);
        }

        @Override
        public void onComplete(OperationResultListener.ListenerOperationType type, OperationData result, HashMap<String, String> context) {

        }

        @Override
        public void onFailure(OperationResultListener.ListenerOperationType type, RuntimeException e, HashMap<String, String> context) {

        }
    }

    public AuthenticationController(SessionData sessionData, AppSdkPlusConfig config, String transactionInfo, HashMap<String, String> authParams, HashMap<String, String> extraParams, HashMap<String, String> signUpParams) {
        // The constructor never leaves sessionData null, but setSessionData can still store null.
        this.sessionData = sessionData != null ? sessionData : new SessionData();
        this.config = config;
        this.transactionInfo = transactionInfo;
        // The entries are copied into this controller's own maps. Later put or remove calls on the
        // caller's maps do not reach them.
        if (authParams != null)
            this.authParams.putAll(authParams);
        if (extraParams != null)
            this.extraParams.putAll(extraParams);
        if (signUpParams != null)
            this.signUpParams.putAll(signUpParams);

        methodBehaviors = createDefaultBehaviors();

        // Session updates reported through OperationResultListener replace this controller's
        // sessionData.
        OperationResultListener.addInstance(new SessionDataListener());
    }

    /**
     * Initialize the controller
     *
     * @param activity Parent activity
     */
    public AuthenticationController init(Activity activity) {
        // Nothing is prepared here; returns this so calls can be chained.
        return this;
    }

    /**
     * Cancel current operation
     *
     * @param activity Parent activity
     */
    @Deprecated
    public void cancel(Activity activity) {
        // Passing null data makes onCancel raise SYSTEM_CANCELED rather than CANCELED.
        onCancel(activity, null);
    }

    /**
     * Enable auth notification
     *
     * @param activity Parent activity
     */
    public Promise enable(Activity activity, AutoStart autoStart) {
        return enable(ActivityProxy.createFromActivity(activity), autoStart);
    }

    /**
     * Enable auth notification
     *
     * @param proxy Parent activity
     */
    public Promise enable(ActivityProxy proxy, AuthenticationController.AutoStart autoStart) {
        if (resultPromise != null) {
            Logger.i("AuthenticationController", "Previous promise will be replaced");
        }
        // The local copy makes this call return its own promise, even if a later enable replaces
        // the field before the queued event runs.
        Promise promise = resultPromise = new Promise();
        this.autoStart = autoStart;
        eventQueue.triggerEvent(proxy, () -> {
            try {
                // Every enable starts over from a fresh StateStart. If init throws, an existing
                // state handles the error. Otherwise a StateComplete ends the flow with it.
                state = new StateStart(this).init(proxy);
            } catch (RuntimeException e) {
                state = state != null ? state.onError(proxy, null, null, e) : (IState) new StateComplete(this).finishWithError(e);
            }
        });
        return promise;
    }

    /**
     * Sign up using SDK UI
     *
     * @param activity Parent activity
     */
    public void doSignUp(Activity activity, IAuthenticationLiveData data) {
        doSignUp(ActivityProxy.createFromActivity(activity), data);
    }

    public void doSignUp(ActivityProxy proxy, IAuthenticationLiveData listener) {
        new SignUpTask(proxy, this).execute();
    }

    /**
     * Call authentication
     *
     * @param activity      Parent activity
     * @param userName      The name of user to check with
     * @param authParams    Specific authentication params
     */
    public void startAuthentication(Activity activity, String userName, IAuthenticationLiveData data, HashMap<String, String> authParams) {
        startAuthentication(ActivityProxy.createFromActivity(activity), userName, data, authParams);
    }

    public void startAuthentication(ActivityProxy proxy, String userName, IAuthenticationLiveData data, HashMap<String, String> authParams) {
        // Checked before queuing, so the caller gets the exception directly instead of through
        // onError.
        if (userName == null || userName.isEmpty()) {
            throw new IllegalArgumentException("UserName is not provided");
        }

        eventQueue.triggerEvent(proxy, () -> {
            try {
                // Requires enable to have set state first.
                state = state.startAuthentication(proxy, data, userName, authParams);
            } catch (RuntimeException e) {
                state = state.onError(proxy, data, null, e);
            }
        });
    }

    /**
     * New transaction created. Do step-up authentication
     *
     * @param activity        Parent activity
     * @param transactionInfo Transaction that should be confirmed
     * @param authParams      Specific authentication params
     */
    public void startTransaction(Activity activity, String transactionInfo, IAuthenticationLiveData data, HashMap<String, String> authParams) {
        startTransaction(ActivityProxy.createFromActivity(activity), transactionInfo, data, authParams);
    }

    public void startTransaction(ActivityProxy proxy, String transactionInfo, IAuthenticationLiveData data, HashMap<String, String> authParams) {
        this.transactionInfo = transactionInfo;
        // Drops the showTransaction extension from the stored params before the caller's params
        // are merged. A caller can still add it back through authParams, because the merge comes
        // after.
        if (this.authParams.containsKey("extensions")) {
            ExtensionList extensionList = new ExtensionList(JsonParser.parseString(this.authParams.get("extensions")).getAsJsonArray());
            if (extensionList.getExtension("dorrotro.showTransaction") != null) {
                extensionList.removeExtension("dorrotro.showTransaction");
            }
            this.authParams.put("extensions", new Gson().toJson(extensionList.getExtensions()));
        }
        if (authParams != null) {
            this.authParams.putAll(authParams);
        }
        // Null methods means no method has been picked yet.
        doAuthenticate(proxy, data, null);
    }

    /**
     * Called from UI to refresh the authentication params and restart authentication
     *
     * @param activity Parent activity
     */
    public void onRefresh(Activity activity, IAuthenticationLiveData data) {
        onRefresh(ActivityProxy.createFromActivity(activity), data);
    }

    public void onRefresh(ActivityProxy proxy, IAuthenticationLiveData data) {
        eventQueue.triggerEvent(proxy, () -> {
            try {
                state = state.refreshMethodList(proxy, data);
            } catch (RuntimeException e) {
                state = state.onError(proxy, data, null, e);
            }
        });
    }

    @Deprecated
    public void onRefreshPasskey(Activity activity, IAuthenticationLiveData data) {
        // Every sequence whose first method is FIDO Auth is started, so several FIDO sequences
        // start several authentications. Each sequence must be non-empty.
        if (methodSequences != null) {
            for (List<AdaptiveMethod> seq : methodSequences) {
                if ("FIDO Auth".equals(seq.get(0).type)) {
                    doAuthenticate(activity, data, seq);
                }
            }
        } else
            onRefresh(activity, data);
    }

    /**
     * Cancel authentication process
     *
     * @param activity Parent activity
     */
    public void onCancel(Activity activity, IAuthenticationLiveData data) {
        onCancel(ActivityProxy.createFromActivity(activity), data);
    }

    public void onCancel(ActivityProxy proxy, IAuthenticationLiveData data) {
        eventQueue.triggerEvent(proxy, () -> {
            try {
                // A null data means the cancel did not come from the UI. That gives
                // SYSTEM_CANCELED, which isRetryableError accepts. CANCELED from the UI is never
                // reported by reportError.
                state = state.onError(proxy, data, null, new AppSDKException(data == null ? ResultType.SYSTEM_CANCELED : ResultType.CANCELED));
            } catch (RuntimeException e) {
                state = state.onError(proxy, data, null, e);
            }
        });
    }

    /**
     * Called from UI to authenticate using list of methods.
     * All methods should be linked with OR
     *
     * @param activity  Parent activity
     * @param methods   The methods of pre-selected verification method
     * @param userName  If parameter has value it used as new user name.
     */
    public void doAuthenticate(Activity activity, IAuthenticationLiveData data, List<AdaptiveMethod> methods, String userName) {
        doAuthenticate(ActivityProxy.createFromActivity(activity), data, methods, userName);
    }

    public void doAuthenticate(ActivityProxy proxy, IAuthenticationLiveData data, List<AdaptiveMethod> methods, String userName) {
        // Requires adaptiveJob to exist already, because the new session is pushed into it. The
        // stored userName auth param is overwritten too.
        if (userName != null) {
            // authentication by another user - drop existing data
            sessionData = null;
            sessionData = new SessionData();
            sessionData.put("userName", userName);
            authParams.put("userName", userName);
            adaptiveJob.updateSessionData(sessionData);
        }
        doAuthenticate(proxy, data, methods);
    }

    /**
     * Called from UI to authenticate using list of methods.
     * All methods should be linked with OR
     *
     * @param activity Parent activity
     * @param methods  The user methods of pre-selected verification method
     */
    public void doAuthenticate(Activity activity, IAuthenticationLiveData data, List<AdaptiveMethod> methods) {
        doAuthenticate(ActivityProxy.createFromActivity(activity), data, methods);
    }

    public void doAuthenticate(ActivityProxy proxy, IAuthenticationLiveData data, List<AdaptiveMethod> methods) {
        eventQueue.triggerEvent(proxy, () -> {
            try {
                state = state.processMethod(proxy, data, methods);
            } catch (RuntimeException e) {
                state = state.onError(proxy, data, methods, e);
            }
        });
    }

    public void setSessionData(SessionData sessionData) {
        this.sessionData = sessionData;
    }

    public void setMethodBehaviorList(List<MethodBehavior> methodBehaviorList) {
        // The list is cleared before copying. A null argument therefore throws
        // NullPointerException and leaves the behaviors empty.
        methodBehaviors.clear();
        methodBehaviors.addAll(methodBehaviorList);
    }

    boolean isAutoStartEnabled() {
        // AUTO_NONE and SIGN_IN always wait for the user.
        return (AutoStart.AUTO_CHECK.equals(autoStart) ||
                AutoStart.AUTO_FIDO.equals(autoStart) ||
                AutoStart.AUTO_ANY.equals(autoStart));
    }

    /**
     * Perform authentication operation. This is synchronous version that returns
     * a result and does not affect the live data
     */
    AdaptiveStatus runAuthentication(ActivityProxy proxy) {
        //adaptiveJob contains all flow data
        if (adaptiveJob == null || adaptiveJob.isExpired(proxy.getApplicationContext()) || adaptiveJob.isFinalized()) {
            adaptiveJob = new AdaptiveCore(proxy.getApplicationContext(), config)
                    .startAuthenticate(sessionData, transactionInfo);
        }
        AdaptiveJob.MethodsToVerify methodsToVerify = adaptiveJob.getMethods(proxy, authParams);
        methodSequences = methodsToVerify == null ? null : methodsToVerify.methodsList;
        return adaptiveJob.getResult().status;
    }


    AdaptiveStatus processSelectedMethod(ActivityProxy proxy, List methods) {
        // Unlike runAuthentication, a finalized job is not replaced here. When a new job is
        // created, the methods wait in pendingMethods and null is returned instead of a status.
        // The auth timer is not started in that case.
        if (adaptiveJob == null || adaptiveJob.isExpired(proxy.getApplicationContext())) {
            pendingMethods = methods;
            adaptiveJob = new AdaptiveCore(proxy.getApplicationContext(), config)
                    .startAuthenticate(sessionData, transactionInfo);
            return null;
        } else {
            Metrics.startAuthTimer();
            // perform authentication
            return adaptiveJob.processMethod(proxy, methods, authParams).status;
        }
    }

    /**
     * Report error to UI - auth can be finalized or displayed sub-sequence
     */
    void reportError(Context context, IAuthenticationLiveData data, List<AdaptiveMethod> methods, RuntimeException e) {
        // Without live data there is no UI to update, so nothing is reported.
        if (data == null) return;
        ResultType er = null;
        AppSDKException.SubSystem subSystem = null;
        if (e != null && e instanceof AppSDKException) {
            AppSDKException cause = (AppSDKException) e;
            er = cause.getResultType();
            subSystem = cause.getSubSystem();
            // The local subSystem keeps the value read before this default is set. An exception
            // that had no subsystem therefore counts as not from the adaptive engine in the check
            // below.
            if (subSystem == null) {
                cause.setSubSystem(AppSDKException.SubSystem.ADAPTIVE_ENGINE);
            }
        }
        // Nothing is shown for a missing result type, for CANCELED, or for NO_MATCH tagged as
        // coming from the adaptive engine. Everything else reaches the UI.
        if (er != null && (er != ResultType.NO_MATCH || subSystem != AppSDKException.SubSystem.ADAPTIVE_ENGINE) && er != ResultType.CANCELED) {
            // Methods present means a sub-sequence was running, so only that operation ends.
            // Otherwise the method list is reset with the error.
            if (methods != null)
                data.onOperationCompleted(er, er.getAuthErrorMessage(context));   // sub-sequence
            else
                data.setMethods(null, MethodUIFactory.Operation.Auth, er, er.getAuthErrorMessage(context));
        }
    }

    /**
     * Notify app about the failure
     */
    void notifyFailure(Context context, RuntimeException e) {
        // The controller's authParams are passed as the failure context.
        OperationResultListener.getInstance(context)
                .onFailure(OperationResultListener.ListenerOperationType.AUTH, e, authParams);
    }

    /**
     * Check if error is retryable and recovery scenario can be started
     */
    boolean isRetryableError(RuntimeException e) {
        // Only AppSDKException can be retryable. Any other exception gives null here and false
        // below.
        ResultType resultType = (e instanceof AppSDKException) ? ((AppSDKException) e).getResultType() : null;
        if (ResultType.KEY_DISAPPEARED_PERMANENTLY.equals(resultType)) {
            return true;    // recovery will be found in recovery flow
        }
        if (ResultType.CONNECTION_ERROR.equals(resultType)) {
            return true;    // recovery will be found in recovery flow
        }
        return ResultType.SYSTEM_CANCELED.equals(resultType);
    }

    @NonNull
    List<MethodBehavior> createDefaultBehaviors() {
        ArrayList<MethodBehavior> defaultBehaviors = new ArrayList<>();
        // With these defaults, External Auth never starts by itself and FIDO Auth always does.
        // setMethodBehaviorList replaces both.
        defaultBehaviors.add(new MethodBehavior("External Auth", null, MethodBehavior.AutoTrigger.NEVER));
        defaultBehaviors.add(new MethodBehavior("FIDO Auth", null, MethodBehavior.AutoTrigger.ALWAYS));
        return defaultBehaviors;
    }

    /**
     * Search single method sequence of specified type and name in list of sequences
     */
    @Nullable
    List<AdaptiveMethod> findSingleMethodSequence(String methodType) {
        List<AdaptiveMethod> foundSequence = null;
        for (List<AdaptiveMethod> seq : adaptiveJob.getCurrentAuthSequences()) {
            // find the sequence of 1 method of a specific type
            if (seq.size() != 1 || !methodType.equals(seq.get(0).type)) {
                continue;
            }
            if (foundSequence == null) {
                foundSequence = seq;
            } else {
                if (!foundSequence.get(0).name.equals(seq.get(0).name)) {
                    // If more than one method with different names - unable to identify
                    return null;
                }
            }
        }
        return foundSequence;
    }

    /**
     * Auto trigger methods selection
     */
    @Nullable
    List<AdaptiveMethod> selectAutoTriggerMethods(@NonNull List<List<AdaptiveMethod>> methodSequences) {
        if (methodSequences.size() == 1) {
            if (MethodBehavior.getAutoTrigger(methodBehaviors, methodSequences.get(0).get(0)) != MethodBehavior.AutoTrigger.NEVER) {
                return methodSequences.get(0);
            }
        } else {
            for (List<AdaptiveMethod> seq : methodSequences) {
                if (MethodBehavior.getAutoTrigger(methodBehaviors, seq.get(0)) == MethodBehavior.AutoTrigger.ALWAYS) {
                    return seq;
                }
            }
        }
        return null;
    }
}
