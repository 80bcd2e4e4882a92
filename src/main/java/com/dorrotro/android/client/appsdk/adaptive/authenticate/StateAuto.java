/*
 * Drives the automatic part of an adaptive authentication. refresh asks the controller to run
 * authentication and branches on the returned status. onRefreshCompleted picks a method sequence
 * according to the controller's auto-start mode, and process runs it, looping back through refresh
 * while the status stays INCOMPLETE. All state lives on the shared controller (pending methods,
 * method sequences, auth parameters, transaction info), so each call reads what earlier calls left
 * there. A RuntimeException from refresh or process goes to error, which reports it and then
 * retries, hands over to method selection, restarts, or finishes with the error.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveErrorInfoHelper;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveStatus;
import com.dorrotro.android.client.appsdk.adaptive.IMethodUI;
import com.dorrotro.android.client.appsdk.adaptive.MethodBehavior;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.TransactionUIFactory;

import java.util.List;

/**
 * Serves as both a state and a flow step; the IState overrides at the end only delegate to the
 * IFlow methods and cast the flow they return.
 */
public class StateAuto implements AuthenticationController.IState, AuthenticationController.IFlow {
    private final AuthenticationController controller;

    StateAuto(AuthenticationController controller) {
        this.controller = controller;
    }

    /**
     * Shows the transaction text to the user once, before an automatically chosen method runs.
     * Approval is recorded by adding a showTransaction extension with data "false" to the
     * extensions JSON in the auth parameters, so a later call returns early. Without transaction
     * info nothing happens; a cancelled UI or any parsing failure becomes a CANCELED
     * AppSDKException.
     */
    private void showTransaction(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {
        if (controller.transactionInfo != null) {
            activityProxy.getApplicationContext();
            ExtensionList extensionList = new ExtensionList();
            if (controller.authParams.containsKey("extensions")) {
                // Existing extensions are parsed from the stored JSON array so they are kept when
                // the list is written back after approval.
                extensionList = new ExtensionList(JsonParser.parseString(controller.authParams.get("extensions")).getAsJsonArray());
                Extension showTransaction = extensionList.getExtension("dorrotro.showTransaction");
                if (showTransaction != null && showTransaction.data.equals("false")) {
                    // user approved already, do not show again
                    return;
                }
                // Removed here so that the marker added after approval appears only once; a marker
                // with any data other than "false" is dropped and the text is shown again.
                extensionList.removeExtension("dorrotro.showTransaction");
            }
            try {
                // Reads options.transactionText as a string and encodes it with the platform
                // default charset; a missing key or non-object JSON throws a RuntimeException,
                // which the catch below turns into CANCELED.
                byte[] transactionBytes = JsonParser.parseString(controller.authParams.get("options")).getAsJsonObject().get("transactionText").getAsString().getBytes();
                // URL-safe Base64 without line breaks or padding; for example the 2-byte text "OK"
                // becomes "T0s" instead of "T0s=".
                String transactionB64 = Base64.encodeToString(transactionBytes,
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                Outcome outcome = TransactionUIFactory.getInstance().createTransactionUIInstance()
                        .openUI(activityProxy, transactionB64, "text/plain", null);
                // Only a SUCCESS outcome counts as approval; any other outcome cancels the whole
                // authentication.
                if (Outcome.SUCCESS.equals(outcome)) {
                    extensionList.addExtension("dorrotro.showTransaction", "false", false);
                    controller.authParams.put("extensions", new Gson().toJson(extensionList.getExtensions()));
                } else {
                    throw new AppSDKException(ResultType.CANCELED);
                }
            } catch (RuntimeException e) {
                // Every runtime failure in this block, including the CANCELED thrown just above
                // and JSON errors, leaves as a plain CANCELED exception.
                throw new AppSDKException(ResultType.CANCELED);
            }
        }
    }

    /**
     * Runs authentication, reports methods the job marked as failed, then branches. SUCCESS with
     * no sequences finishes, INCOMPLETE continues in onRefreshCompleted, and SUCCESS with
     * sequences still present returns this state unchanged. Any other status becomes an
     * AppSDKException that the catch hands to error.
     */
    @Override
    public AuthenticationController.IFlow refresh(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {
        try {
            AdaptiveStatus adaptiveStatus = controller.runAuthentication(activityProxy);

            // Reported before branching, so failed methods reach the live data whatever the status
            // turns out to be.
            reportFailedMethods(activityProxy, liveData, controller.adaptiveJob.getFailedMethods());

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
            // No methods are passed, so error falls back to the controller's pending methods.
            return error(activityProxy, liveData, null, e);
        }
        return this;
    }

    /**
     * Execute one method or a sequence of methods
     * @param activityProxy - client side of IPC
     * @param liveData - should use methods and error data updates
     * @param methods sequence to run
     */
    public AuthenticationController.IFlow process(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods) {

        try {
            // The controller runs the given sequence; SUCCESS finishes with these methods,
            // INCOMPLETE goes through onProcessCompleted back to refresh, and other statuses are
            // thrown and handled by error with the same methods.
            AdaptiveStatus adaptiveStatus = controller.processSelectedMethod(activityProxy, methods);

            if (adaptiveStatus == null) {
                // no status: refresh the method list
                return refresh(activityProxy, liveData);
            }
            switch (adaptiveStatus) {
                case SUCCESS:
                    return new StateComplete(controller).finishAuthentication(activityProxy, liveData, methods);
                case INCOMPLETE:
                    return onProcessCompleted(activityProxy, liveData, methods);
                default:
                    throw AdaptiveErrorInfoHelper.getAppSDKException(adaptiveStatus, activityProxy.getApplicationContext());
            }
        } catch (RuntimeException e) {
            // Passing the methods lets error report against the sequence that just failed.
            return error(activityProxy, liveData, methods, e);
        }
    }

    /**
     * Handle new event that could be a. Authenticator error, b. new authenticators list
     * The implementation should ignore as many arguments as possible to allow recursion and be
     * stateless.
     *
     * @param activityProxy    should be defined in all cases: state (through constructor) and explicitly
     * @param liveData should be defined at least in state
     * @param methods  could be null in case of refresh()
     */
    public AuthenticationController.IFlow error(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods, RuntimeException e) {

        // A null list falls back to the pending methods, which may also be null; the AUTO_ANY
        // checks below depend on that.
        if (methods == null) {
            methods = controller.pendingMethods;
        }

        // Only an AppSDKException carries additional data and a result type; any other exception
        // reaches notifyFailure as null.
        AppSDKException e1 = (e instanceof AppSDKException) ? (AppSDKException) e : null;

        if(e1 != null)
        {
            // Tags the error with the operation type and, for a transaction, its ID before
            // listeners are notified.
            JsonObject additionalData = e1.getAdditionalData();

            if(additionalData == null) {
                additionalData = new JsonObject();
            }

            additionalData.addProperty("operationType", IMethodUI.OperationType.AUTHENTICATION.name());

            if(controller.transactionInfo != null)
                additionalData.addProperty("transactionID", controller.transactionInfo);

            e1.setAdditionalData(additionalData);
        }
        controller.notifyFailure(activityProxy.getApplicationContext(), e1);

        // Picks the next state by auto-start mode; every branch that breaks out of the switch ends
        // in finishWithError below.
        switch (controller.autoStart) {
            case AUTO_ANY:
                // In AUTO_ANY the error ends the flow when a transaction has no methods, when the
                // error is retryable, when nothing was pending, when only one sequence exists, or
                // when a pending method got USER_NOT_RESPONSIVE. Otherwise the flow stops as
                // incomplete so another method can be chosen; for example, with three sequences
                // and a chosen method failing with a non-retryable CANCELED,
                // StateIncomplete.finish is returned.
                if (controller.methodSequences != null && !controller.methodSequences.isEmpty()) {
                    if (controller.transactionInfo != null && methods == null) {
                        break;
                    }

                    if (controller.isRetryableError(e1)) {
                        break;
                    }

                    // error with single method for single transaction type??
                    if (methods == null && controller.pendingMethods == null) {
                        break;
                    }

                    ResultType resultType = (e1 instanceof AppSDKException) ? e1.getResultType() : null;
                    if (controller.methodSequences.size() == 1
                            || controller.pendingMethods != null && ResultType.USER_NOT_RESPONSIVE.equals(resultType)) {
                        break;
                    }
                    // otherwise allow to select another method
                    return new StateIncomplete(controller).finish();
                }
                break;

            // SIGN_IN does not finish with the error here: it reports against the methods if there
            // are any, then reloads the list in StateMethodSelection or, with no sequences,
            // restarts from StateStart.
            case SIGN_IN:
                if (methods != null) {
                    controller.reportError(activityProxy.getApplicationContext(), liveData, methods, e);
                }
                if (controller.methodSequences != null && !controller.methodSequences.isEmpty()) {
                    return new StateMethodSelection(controller).refresh(activityProxy, liveData);
                }
                return ((AuthenticationController.IFlow) new StateStart(controller).init(activityProxy)).refresh(activityProxy, liveData);

            default:
                break;
        }
        return new StateComplete(controller).finishWithError(e);
    }

    /**
     * Process for completed sequence
     */
    public AuthenticationController.IFlow onProcessCompleted(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods) {
        // methods were completed - request metadata again (again?)
        return refresh(activityProxy, liveData);
    }

    /**
     * Continue the search for matching methods
     *
     * @param activityProxy should be defined in all cases: state (through constructor) and explicitly
     * @param liveData should be defined at least in state
     */
    @Override
    public AuthenticationController.IFlow onRefreshCompleted(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {
        // With a pending choice, looks for a current sequence of the same length whose methods
        // match the pending ones by type and name in order; for example pending [A, B] matches [A,
        // B] but not [A] or [B, A]. External Auth keeps the pending instances, any other type
        // takes the freshly listed sequence.
        List<AdaptiveMethod> methods = null;

        if (controller.pendingMethods != null) {
            outerLoop:
            for (List<AdaptiveMethod> seq : controller.methodSequences) {
                if (controller.pendingMethods.size() != seq.size()) {
                    continue;
                }
                for (int i = 0; i < controller.pendingMethods.size(); i++) {
                    if (!controller.pendingMethods.get(i).isSameTypeName(seq.get(i))) {
                        continue outerLoop;
                    }
                }
                methods = controller.pendingMethods.get(0).type.equals("External Auth") ? controller.pendingMethods : seq;
                break;
            }
            // No match means the chosen method is gone from the refreshed list; when called from
            // refresh, this throw is caught there and sent to error.
            if (methods == null) {
                throw new AppSDKException(ResultType.USER_NOT_RESPONSIVE, "Selected method no longer available");
            }
            // Cleared so the next refresh takes the auto-start branch instead of matching again.
            controller.pendingMethods = null;
        } else {
            // Without a pending choice, the auto-start mode decides: AUTO_CHECK only checks and
            // stops, AUTO_ANY takes the controller's auto-trigger choice, and AUTO_FIDO requires a
            // single FIDO Auth sequence.
            switch (controller.autoStart) {
                case AUTO_CHECK:
                    return new StateIncomplete(controller).finish();
                case AUTO_ANY:
                    methods = controller.selectAutoTriggerMethods(controller.methodSequences);
                    if (methods == null) {
                        return new StateIncomplete(controller).finish();
                    }
                    // The transaction text is shown only for automatically selected methods, and
                    // before they run.
                    showTransaction(activityProxy, liveData);
                    break;
                case AUTO_FIDO:
                    methods = controller.findSingleMethodSequence("FIDO Auth");
                    if (methods == null) {
                        throw new AppSDKException(ResultType.NO_MATCH, "No matching authenticator");
                    }
                    showTransaction(activityProxy, liveData);
                    break;
                case SIGN_IN:
                case AUTO_NONE: // auto sequence if single auto-discovered method or just one sequence (simply displayed)
                    // SIGN_IN with no completed methods yet auto-selects; otherwise a lone
                    // sequence whose first method is not marked NEVER is chosen. A chosen sequence
                    // runs here only if its first method has no description; otherwise, or with
                    // nothing chosen (for example two sequences in AUTO_NONE), the list goes to
                    // StateMethodSelection for the user.
                    if ((controller.autoStart == AuthenticationController.AutoStart.SIGN_IN
                            && controller.adaptiveJob.getResult().completedMethods.isEmpty()))
                    {
                        methods = controller.selectAutoTriggerMethods(controller.methodSequences);
                    } else if (controller.methodSequences.size() == 1 && MethodBehavior.getAutoTrigger(controller.methodBehaviors, controller.methodSequences.get(0).get(0)) != MethodBehavior.AutoTrigger.NEVER) {
                        methods = controller.methodSequences.get(0);
                    }
                    if (methods != null && methods.get(0).description == null) {
                        break;
                    }
                    return new StateMethodSelection(controller).onRefreshCompleted(activityProxy, liveData);
                default:
                    // Any other auto-start mode is not handled by this state.
                    throw new IllegalStateException();
            }
        }
        // The pending match and every automatic choice end by running the chosen sequence.
        return process(activityProxy, liveData, methods);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public AuthenticationController.IState refreshMethodList(ActivityProxy activityProxy, IAuthenticationLiveData liveData) {
        // The cast assumes the returned flow object also implements IState.
        return (AuthenticationController.IState) refresh(activityProxy, liveData);
    }

    @Override
    public AuthenticationController.IState processMethod(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods) {
        return (AuthenticationController.IState) process(activityProxy, liveData, methods);
    }

    @Override
    public AuthenticationController.IState onError(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> methods, RuntimeException e) {
        return (AuthenticationController.IState) error(activityProxy, liveData, methods, e);
    }

    /**
     * Reports each failed method as its own error: its errorCode string is parsed as an integer,
     * mapped to an adaptive status and then to a result type. A non-numeric code throws
     * NumberFormatException, which refresh catches and sends to error.
     */
    private void reportFailedMethods(ActivityProxy activityProxy, IAuthenticationLiveData liveData, List<AdaptiveMethod> failedMethods) {
        if (failedMethods == null || failedMethods.isEmpty()) {
            return;
        }
        for (AdaptiveMethod failedMethod : failedMethods) {
            AdaptiveStatus adaptiveStatus = AdaptiveStatus.fromErrorCode(Integer.parseInt(failedMethod.errorCode));
            ResultType resultType = AdaptiveErrorInfoHelper.adaptiveStatus2ResultType(adaptiveStatus);
            AppSDKException e = new AppSDKException(resultType);
            controller.reportError(activityProxy.getApplicationContext(), liveData, SingleItemList.create(failedMethod), e);
        }
    }
}
