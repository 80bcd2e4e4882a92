/*
 * Runs a suggested registration. It starts an AdaptiveJob, fetches the methods to register, asks
 * the user through ISuggestRegistrationLiveData, runs the chosen method and settles one Promise.
 * The public entry points queue their work on the EventQueue, and each failure goes through
 * reportFailure. takePromise hands the promise out once, so only the first success or failure
 * settles it; enable must then supply a new one. pendingMethods carries the user's choice across a
 * job restart.
 */
package com.dorrotro.android.client.appsdk.adaptive.suggest;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveCore;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveErrorInfoHelper;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveJob;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveStatus;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveUI;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.EventQueue;
import com.dorrotro.android.client.utils.ExceptionEncoder;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Promise;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SuggestRegistrationController {
    private final AppSdkPlusConfig config;

    /**
     * Becomes null once takePromise hands it out, until enable creates a new one.
     */
    private Promise promise = new Promise();
    /**
     * Set only when a missing or expired job forces a restart; handleMethodsToVerify compares it
     * with the new job's lists.
     */
    private List<AdaptiveMethod> pendingMethods = null;
    /**
     * askPermission is sent at most once for the lifetime of this controller; later lists go
     * straight to setMethods.
     */
    private final AtomicBoolean permissionRequested = new AtomicBoolean(false);
    /**
     * Taken from the last methods response; when true, reportFailure tags AppSDKException failures
     * with ENFORCE.
     */
    private boolean enforceRegistration = false;
    private final EventQueue eventQueue = new EventQueue();

    AdaptiveJob job;
    SessionData sessionData;
    final HashMap<String, String> extras;

    public enum SuggestRegisterStatus {
        SUGGEST_UNKNOWN,
        SUGGEST_YES,
        SUGGEST_NO,
        SUGGEST_NEVER_ASK
    }

    public SuggestRegistrationController(SessionData sessionData,
                                         AppSdkPlusConfig config,
                                         HashMap<String, String> extras) {
        this.sessionData = sessionData;
        this.config = config;
        // A private copy: a null argument gives an empty map, and later changes to the caller's
        // map are not seen.
        this.extras = new HashMap<>();

        if (extras != null)
            this.extras.putAll(extras);
    }

    // Fetches the current methods of the job and either hands them on or completes the operation
    void refreshMethods(@NonNull final ActivityProxy activityProxy, ISuggestRegistrationLiveData resultProvider) {
        final Context context = activityProxy.getApplicationContext();

        // The registration job is started lazily on the first refresh.
        if (job == null) {
            job = (new AdaptiveCore(context, config)).startRegister(sessionData);
        }
        try {
            AdaptiveJob.MethodsToVerify methods = job.getMethods(activityProxy, extras);

            if (methods != null) {
                final AdaptiveStatus status = job.getResult().status;
                // SUCCESS clears methods and falls through to INCOMPLETE's break; any other status
                // is thrown and reported by the catch below.
                switch (status) {
                    case SUCCESS:
                        methods = null;
                    case INCOMPLETE:
                        break;
                    default:
                        throw AdaptiveErrorInfoHelper.getAppSDKException(status, context);
                }

                handleMethodsToVerify(activityProxy, resultProvider, methods);
            } else {
                // No methods left means the job is done: SUCCESS is reported and the promise
                // resolved, but only if a promise is still pending.
                AdaptiveResult adaptiveResult = job.getResult();

                Promise promise = takePromise();
                if (promise != null) {
                    resultProvider.onOperationCompleted(ResultType.SUCCESS, null);
                    promise.resolve(adaptiveResult);
                }
            }
        } catch (AppSDKException e) {
            Logger.e("SuggestRegistrationController", "Refreshing the list of methods failed", e);
            reportFailure(activityProxy.getApplicationContext(), resultProvider, e);
        }
    }

    public void doRegister(@NonNull final Activity activity, ISuggestRegistrationLiveData resultProvider, final List<AdaptiveMethod> method) {
        doRegister(ActivityProxy.createFromActivity(activity), resultProvider, method);
    }

    public Promise enable() {
        // An earlier unsettled promise is dropped without being resolved or rejected; only the new
        // one receives the outcome.
        if (takePromise() != null) {
            Logger.i("SuggestRegistrationController", "Previous promise will be replaced");
        }

        promise = new Promise();
        return promise;
    }

    public void onCancel(Context context, ISuggestRegistrationLiveData resultProvider, final RuntimeException cause) {
        // Builds the proxy from the application context and queues the cancellation behind earlier
        // queued work.
        eventQueue.triggerEvent(ActivityProxy.createFromAppContext(context, false), () -> reportFailure(context, resultProvider, cause));
    }

    public void onRefresh(Activity activity, ISuggestRegistrationLiveData resultProvider) {
        onRefresh(ActivityProxy.createFromActivity(activity), resultProvider);
    }

    public void processAnswer(@NonNull Activity activity, final SuggestRegisterStatus status, ISuggestRegistrationLiveData resultProvider) {
        processAnswer(ActivityProxy.createFromActivity(activity), status, resultProvider);
    }

    public void doRegister(@NonNull final ActivityProxy activityProxy, ISuggestRegistrationLiveData resultProvider, final List<AdaptiveMethod> method) {
        // Each entry point runs its work on the eventQueue and turns any RuntimeException into a
        // rejection through reportFailure.
        eventQueue.triggerEvent(activityProxy, () -> {
            try {
                registerMethods(activityProxy, resultProvider, method);
            } catch (RuntimeException e) {
                reportFailure(activityProxy.getApplicationContext(), resultProvider, e);
            }
        });
    }

    public void onCancel(ActivityProxy activityProxy, ISuggestRegistrationLiveData resultProvider, final RuntimeException cause) {
        eventQueue.triggerEvent(activityProxy, () -> reportFailure(activityProxy.getApplicationContext(), resultProvider, cause));
    }

    public void onRefresh(ActivityProxy activityProxy, ISuggestRegistrationLiveData resultProvider) {
        eventQueue.triggerEvent(activityProxy, () -> {
            try {
                refreshMethods(activityProxy, resultProvider);
            } catch (RuntimeException e) {
                reportFailure(activityProxy.getApplicationContext(), resultProvider, e);
            }
        });
    }

    public void processAnswer(@NonNull ActivityProxy activityProxy, final SuggestRegisterStatus status, ISuggestRegistrationLiveData resultProvider) {
        eventQueue.triggerEvent(activityProxy, () -> {
            try {
                handleAnswer(activityProxy, resultProvider, status);
            } catch (RuntimeException e) {
                reportFailure(activityProxy.getApplicationContext(), resultProvider, e);
            }
        });
    }

    void registerMethods(@NonNull final ActivityProxy activityProxy, ISuggestRegistrationLiveData resultProvider, final List<AdaptiveMethod> methods) {
        // Registration runs only against a job that exists and has not expired.
        if (job != null && !job.isExpired(activityProxy.getApplicationContext())) {
            try {
                // Only the first method's type chooses the branch. An empty list throws
                // IndexOutOfBoundsException, which doRegister reports as a failure.
                String methodType = methods.get(0).type;

                switch (methodType) {
                    case "FIDO Auth":
                        job.processFidoReg(activityProxy, methods.get(0), extras);
                        break;
                    case "FIDO OOB Auth":
                        (new AdaptiveUI(config)).registerQr(sessionData, activityProxy, extras);
                        break;
                    default:
                        job.processMethod(activityProxy, methods, extras);
                }

                // Refreshing afterwards either offers the next methods or completes the job.
                refreshMethods(activityProxy, resultProvider);
            } catch (AppSDKException e) {
                Logger.e("SuggestRegistrationController", "Authentication failed", e);
                // Encodes the exception into its own additional data before the rejection.
                ExceptionEncoder.addExceptionExtension(e.getAdditionalData(), e);
                reportFailure(activityProxy.getApplicationContext(), resultProvider, e);
            }
            return;
        }

        // The job is missing or expired: restart it and retry the selected methods afterwards
        pendingMethods = methods;
        final Context context = activityProxy.getApplicationContext();
        // refreshMethods passes the new job's lists to handleMethodsToVerify, which re-runs
        // registerMethods with the list that matches pendingMethods.
        job = (new AdaptiveCore(context, config)).startRegister(sessionData);
        refreshMethods(activityProxy, resultProvider);
    }

    void handleAnswer(@NonNull ActivityProxy activityProxy, ISuggestRegistrationLiveData resultProvider, final SuggestRegisterStatus status) {
        SuggestPlatformAuthenticator prefs = new SuggestPlatformAuthenticator(activityProxy.getApplicationContext());
        switch (status) {
            // If "never ask" was stored earlier, cancels with NOT_ASKED; otherwise falls through
            // to SUGGEST_YES and fetches methods.
            case SUGGEST_UNKNOWN:
                if(prefs.isNeverAskChosen()) {
                    reportFailure(activityProxy.getApplicationContext(), resultProvider, addSuggestionStatus(new AppSDKException(ResultType.CANCELED), "NOT_ASKED"));
                    break;
                }
            case SUGGEST_YES:
                refreshMethods(activityProxy, resultProvider);
                break;
            case SUGGEST_NEVER_ASK:
                // Stores the flag and then falls into SUGGEST_NO, so both answers cancel with
                // ASKED.
                prefs.setNeverAskAgain();
                // Note: no break
            case SUGGEST_NO:
                reportFailure(activityProxy.getApplicationContext(), resultProvider, addSuggestionStatus(new AppSDKException(ResultType.CANCELED), "ASKED"));
                break;
        }
    }

    void reportFailure(Context context, ISuggestRegistrationLiveData resultProvider, final RuntimeException cause) {
        // Once the promise has been taken, failures are ignored; for example, onCancel after a
        // success does nothing.
        Promise promise = takePromise();

        if (promise == null)
            return;

        // Non-AppSDKException causes count as FAILURE. An AppSDKException keeps its own type and
        // gets ADAPTIVE_ENGINE only when no subsystem is set.
        ResultType resultType = ResultType.FAILURE;
        if (cause instanceof AppSDKException) {
            AppSDKException asdkCause = (AppSDKException) cause;
            resultType = asdkCause.getResultType();
            if (asdkCause.getSubSystem() == null) {
                ((AppSDKException) cause).setSubSystem(AppSDKException.SubSystem.ADAPTIVE_ENGINE);
            }

            // addProperty replaces an existing SuggestionStatus, so an ASKED cancel under
            // enforcement is reported as ENFORCE.
            if (enforceRegistration) {
                addSuggestionStatus(asdkCause, "ENFORCE");
            }
        }

        resultProvider.onOperationCompleted(resultType, resultType.getRegErrorMessage(context));
        // The listener hears only about failures that happen after the job has left its initial
        // state.
        if(job != null && !job.isInitialState()) {
            OperationResultListener.getInstance(context).
                    onFailure(OperationResultListener.ListenerOperationType.AUTH, cause, extras);
        }
        promise.reject(cause);
    }

    void handleMethodsToVerify(@NonNull ActivityProxy activityProxy,
                               ISuggestRegistrationLiveData resultProvider,
                               AdaptiveJob.MethodsToVerify methodsToVerify) {
        // Recomputed on every response, so a later response without the action clears it.
        enforceRegistration = "ENFORCE_REGISTRATION".equals(methodsToVerify.action);

        List<List<AdaptiveMethod>> result = methodsToVerify.methodsList;

        // A null or empty list skips matching and asking and goes straight to setMethods.
        if (result != null && result.size() != 0) {
            if (pendingMethods != null) {
                // Takes the first list with the same size and the same type and name at each
                // position. For example, pending [A,B] against [[A],[A,B]] skips [A] by size and
                // registers [A,B]. If nothing matches, the thrown exception reaches the caller's
                // catch.
                for (List<AdaptiveMethod> methods : methodsToVerify.methodsList) {
                    if (pendingMethods.size() != methods.size()) {
                        continue;
                    }
                    boolean isTheSame = true;
                    for (int i = 0; i < pendingMethods.size(); i++)
                        if (!pendingMethods.get(i).isSameTypeName(methods.get(i))) {
                            isTheSame = false;
                            break;
                        }
                    if (isTheSame) {
                        // Cleared before registering so that the refresh inside registerMethods
                        // does not match again.
                        pendingMethods = null;
                        registerMethods(activityProxy, resultProvider, methods);
                        return;
                    }
                }
                throw new AppSDKException(ResultType.FAILURE, "Selected method no longer available");
            }

            // Asks only when autoReg is absent or "false" in any case, and only the first time.
            // Any other value publishes the methods without asking.
            String autoReg = extras.get("autoReg");
            if ((autoReg == null || "false".equalsIgnoreCase(autoReg))
                    && permissionRequested.compareAndSet(false, true)) {
                resultProvider.askPermission(enforceRegistration);
                return;
            }
        }

        resultProvider.setMethods(methodsToVerify.methodsList, ResultType.SUCCESS,  null);
    }

    private AppSDKException addSuggestionStatus(AppSDKException exception, String status) {
        // Existing additional data is kept, and only SuggestionStatus is set.
        JsonObject additionalData = exception.getAdditionalData();
        if (additionalData == null)
            additionalData = new JsonObject();
        additionalData.addProperty("SuggestionStatus", status);
        exception.setAdditionalData(additionalData);

        return exception;
    }

    /**
     * Reads and clears the promise together, so later completion paths find null and do nothing.
     */
    private Promise takePromise() {
        Promise promise = this.promise;
        this.promise = null;
        return promise;
    }

    public void setSessionData(SessionData sessionData) {
        this.sessionData = sessionData;
    }
}
