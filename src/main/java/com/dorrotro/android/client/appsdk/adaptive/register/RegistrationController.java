/*
 * Loads the adaptive methods offered by policy, merges in the ones the user has already
 * registered, and runs register and delete operations, reporting every outcome through an
 * IRegistrationLiveData. Each public entry point hands its work to eventQueue with an
 * ActivityProxy, and the Activity overloads only wrap the activity. A successful add or delete
 * queues a fresh load and then reports its result. The policy sequences are fetched once and
 * cached in authSequences, while sessionData is replaced whenever the shared
 * OperationResultListener announces new session data.
 */
package com.dorrotro.android.client.appsdk.adaptive.register;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveCore;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveJob;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResponse;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveUI;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.IOperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResult;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.EventQueue;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RegistrationController {

    final EventQueue eventQueue = new EventQueue();

    /**
     * Policy sequences by key, fetched on the first load and reused by every later load of this
     * controller.
     */
    HashMap<String, AdaptiveResponse.AuthMethods> authSequences;
    final AppSdkPlusConfig config;

    /**
     * Replaced by SessionDataListener through setSessionData; queued tasks read it when they run,
     * not when they were queued.
     */
    SessionData sessionData;

    /**
     * Passed unchanged to getMethods, processMethod and deleteMethod.
     */
    final HashMap<String, String> options;

    /**
     * Only session updates matter here; the completion and failure callbacks are ignored.
     */
    private class SessionDataListener implements IOperationResultListener {

        @Override
        public void onSessionDataUpdated(SessionData sd)
        {
            setSessionData(sd);
        }

        @Override
        public void onComplete(OperationResultListener.ListenerOperationType type, OperationData operationData, HashMap<String, String> parameters) {}

        @Override
        public void onFailure(OperationResultListener.ListenerOperationType type, RuntimeException ex, HashMap<String, String> parameters) {}

    }

    /**
     * The ui argument is ignored.
     */
    @Deprecated
    public RegistrationController(SessionData sd, AppSdkPlusConfig config, AdaptiveUI ui, HashMap<String,String> options) {
        this(sd, config, options);
    }

    public RegistrationController(SessionData sd, AppSdkPlusConfig config, HashMap<String,String> options) {
        this.sessionData = sd;
        this.config = config;
        this.options = options;
        SessionDataListener opResultListener = new SessionDataListener();
        // Registered at construction so session updates reach the controller before any of its
        // operations run.
        OperationResultListener.addInstance(opResultListener);
    }

    private void loadMethods(ActivityProxy activity, IRegistrationLiveData output) {

        Context context = activity.getApplicationContext();
        try {
            try {
                AdaptiveCore core = new AdaptiveCore(context, config);

                // Only the first load asks for all sequences; a missing or empty answer fails the
                // load with "No Policy found" through the AppSDKException handler below.
                if (authSequences == null) {
                    AdaptiveResponse aResponse = core.getAllSequences(null, activity, sessionData);

                    if (aResponse == null || aResponse.authSequences == null || aResponse.authSequences.isEmpty()) {
                        throw new AppSDKException(ResultType.FAILURE, "No Policy found");
                    }

                    authSequences = aResponse.authSequences;
                }

                //build array with methods to display
                Map<String, MethodRegDisplay> displayMap = buildDisplays(context, authSequences);

                // Fetched before the empty check, so it runs, and can throw, even when no method
                // is displayable.
                List<AdaptiveMethod> aMetods = core.getMethods(sessionData, options); // may throw

                // Having no displayable type counts as success with an empty list, not as an
                // error.
                if (displayMap.isEmpty()) {
                    output.setMethods(new ArrayList<>(), ResultType.SUCCESS, null);
                    return;
                }

                // Fills regs from each registered method's "identifier" data, matched by type;
                // types not in displayMap and methods without an identifier are skipped. E.g. two
                // registered methods of type T with identifiers a and b give T's row regs [a, b].
                if (aMetods != null) {
                    for (AdaptiveMethod aMethod : aMetods) {
                        MethodRegDisplay md = displayMap.get(aMethod.type);
                        if (md == null) continue;

                        if (aMethod.data != null && aMethod.data.has("identifier")) {
                            md.regs.add(aMethod.data.get("identifier").getAsString());
                        }
                    }
                }

                output.setMethods(new ArrayList<>(displayMap.values()), ResultType.SUCCESS, null);
            } catch (AppSDKException e)
            {
                // SDK errors report an empty list with the error's own result type and message;
                // any other runtime exception reports FAILURE with the registration error text.
                Logger.e("RegistrationController", "Error getting registered methods", e);
                output.setMethods(new ArrayList<>(), e.getResultType(), e.getResultType().getErrorMessage(context));
            }
        } catch (RuntimeException e)
        {
            output.setMethods(new ArrayList<>(), ResultType.FAILURE, ResultType.FAILURE.getRegErrorMessage(activity.getApplicationContext()));
        }
    }

    /**
     * Common path for add and delete outcomes: only SUCCESS queues a reload, and the result is
     * passed on in every case.
     */
    void onOperationResult(@NonNull ActivityProxy activity, IRegistrationLiveData output, ResultType resultType, String msg)
    {
        if (resultType == ResultType.SUCCESS)
        {
            eventQueue.triggerEvent(activity, () -> loadMethods(activity, output));
        }
        output.onOperationCompleted(resultType, msg);
    }

    public void onAdd(@NonNull Activity activity, MethodRegDisplay methodRegDisplay, IRegistrationLiveData output)
    {
        onAdd(ActivityProxy.createFromActivity(activity), methodRegDisplay, output);
    }

    public void onDelete(@NonNull Activity activity, MethodRegDisplay methodRegDisplay, IRegistrationLiveData output)
    {
        onDelete(ActivityProxy.createFromActivity(activity), methodRegDisplay, output);
    }

    /**
     * Only a successful DELETE_REG notification counts; the proxy overload repeats the check and
     * does the refresh.
     */
    public void onOpCompleted(Activity activity, IRegistrationLiveData output, OperationResult opResult) {
        if (opResult.isSucceeded && opResult.type == OperationResultListener.ListenerOperationType.DELETE_REG) {
            onOpCompleted(ActivityProxy.createFromActivity(activity), output, opResult);
        }
    }

    public void onRefresh(@NonNull Activity activity, IRegistrationLiveData output) {
        onRefresh(ActivityProxy.createFromActivity(activity), output);
    }

    /**
     * The display entry is captured now; sessionData and options are read when the queued task
     * runs.
     */
    public void onAdd(@NonNull ActivityProxy activity, MethodRegDisplay methodRegDisplay, IRegistrationLiveData output) {
        eventQueue.triggerEvent(activity, ()->doAdd(activity, output, methodRegDisplay));
    }

    public void onDelete(@NonNull ActivityProxy activity, MethodRegDisplay methodRegDisplay, IRegistrationLiveData output) {
        eventQueue.triggerEvent(activity, ()-> doDelete(activity, output, methodRegDisplay));
    }
    
    public void onRefresh(@NonNull ActivityProxy activity, IRegistrationLiveData output) {
        eventQueue.triggerEvent(activity, ()-> loadMethods(activity, output));
    }

    public void onOpCompleted(ActivityProxy activity, IRegistrationLiveData output, OperationResult opResult) {
        if (opResult.isSucceeded && opResult.type == OperationResultListener.ListenerOperationType.DELETE_REG) {
            onRefresh(activity, output);
        }
    }

    private void doAdd(ActivityProxy activity, IRegistrationLiveData output, MethodRegDisplay methodRegDisplay) {
        Context context = activity.getApplicationContext();
        try {
            try {
                // processMethod takes a list, so the one method is wrapped in a single-element
                // list and run in a registration job started on the current session.
                List<AdaptiveMethod> m = new ArrayList<>();
                m.add(methodRegDisplay.method);
                AdaptiveCore core = new AdaptiveCore(context, config);
                AdaptiveJob job = core.startRegister(sessionData);
                job.processMethod(activity, m, options);
                onOperationResult(activity, output, ResultType.SUCCESS, null);
            } catch (AppSDKException e) {
                Logger.e("RegistrationController", e.getResultType().getMessage(context));
                // Add failures report the registration message, while delete failures below report
                // the one from getErrorMessage.
                onOperationResult(activity, output, e.getResultType(), e.getResultType().getRegErrorMessage(context));
            }
        } catch (RuntimeException e) {
            onOperationResult(activity, output, ResultType.FAILURE, ResultType.FAILURE.getRegErrorMessage(context));
        }
    }

    private void doDelete(ActivityProxy activity, IRegistrationLiveData output, MethodRegDisplay methodRegDisplay) {
        Context context = activity.getApplicationContext();
        try {
            try {
                AdaptiveCore core = new AdaptiveCore(context, config);
                // Deletes by the policy method object held in the display entry.
                core.deleteMethod(this.sessionData, methodRegDisplay.method, options);
                onOperationResult(activity, output, ResultType.SUCCESS, null);
            } catch (AppSDKException e) {
                Logger.e("RegistrationController", e.getResultType().getMessage(context));
                onOperationResult(activity, output, e.getResultType(), e.getResultType().getErrorMessage(context));
            }
        } catch (RuntimeException e) {
            onOperationResult(activity, output, ResultType.FAILURE, ResultType.FAILURE.getRegErrorMessage(context));
        }
    }

    /**
     * Builds one empty entry per method type across all sequences, keyed by type, so a type found
     * in several sequences yields one row, with the last one visited winning. The three FIDO and
     * External types and any type MethodUIFactory does not support are left out. E.g. sequences A:
     * [T1, T2] and B: [T2, FIDO Auth] give entries T1 and T2.
     */
    private Map<String, MethodRegDisplay> buildDisplays(@NonNull Context context, HashMap<String, AdaptiveResponse.AuthMethods> authSequences) {
        HashMap<String, MethodRegDisplay> methods = new HashMap<>();
        Iterator<String> iterator = authSequences.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            AdaptiveResponse.AuthMethods am = authSequences.get(key);
            for (AdaptiveMethod m : am.methods) {
                if (m.type.equals("FIDO Auth")) {
                    continue;
                }
                if (m.type.equals("FIDO OOB Auth")) {
                    continue;
                }
                if (m.type.equals("External Auth")) {
                    continue;
                }
                if (!MethodUIFactory.getInstance().isSupported(m.type)) {
                    continue;
                }
                MethodRegDisplay md = new MethodRegDisplay();
                md.method = m;
                md.instructions = MethodUIFactory.getInstance().getInstructions(m.type, context);
                // A new list per entry so loadMethods can append identifiers to it.
                md.regs = new ArrayList<>();
                methods.put(m.type, md);
            }
        }
        return methods;
    }

    /**
     * Called from SessionDataListener when the shared listener announces new session data.
     */
    public void setSessionData(SessionData sd)
    {
        this.sessionData = sd;
    }
}
