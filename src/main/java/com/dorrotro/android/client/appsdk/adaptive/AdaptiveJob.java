/*
 * Runs one adaptive authentication or registration flow against the server through core.execute,
 * and keeps the flow's state between the caller's calls. getMethods calls getSequences, which
 * sends the initial request and stores the response. It then keeps only the usable sequences and
 * lets leastChoice pick the methods to verify. processMethod then drives one method through a UI
 * state loop, sending init, update and cancel requests. Every request is cloned from baseRequest
 * by buildRequest, and each sendRequest replaces response and result.status. Because buildRequest
 * may copy response.id, getSequences has to run before processMethod.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.jsonapi.QuickData;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.IOperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is main component of adaptive flow.
 * Object created on each adaptive flow and store the flow states
 */

@SuppressWarnings("WeakerAccess")
public class AdaptiveJob {
    /**
     * Accumulates the flow's status, completed methods, authentication data and quick data; the
     * same object is returned by processMethod and getResult.
     */
    private final AdaptiveResult result;
    private final LeastChoice leastChoice = new LeastChoice();
    private final AdaptiveCore core;
    /**
     * Template for every request: buildRequest clones it, its operation's registrationFlag fixes
     * the flow kind for the whole job, and updateSessionData changes the session data that later
     * clones carry.
     */
    private final AdaptiveRequest baseRequest;
    /**
     * Zero means no initial request has been sent yet; isStarted and isExpired read it.
     */
    private long startTime = 0;
    /**
     * Latest server response, null until the first sendRequest; if core.execute throws, the
     * previous response stays in place.
     */
    private AdaptiveResponse response;
    private AdaptiveRequest currentRequest;
    /**
     * Sequences that survived filterAvailableSequences, set by getMethods and read by leastChoice
     * and getCurrentAuthSequences.
     */
    private HashMap<String, AdaptiveResponse.AuthMethods> selectedSequences;
    private String lastUserName;
    /**
     * Methods queued through addCompletedMethod and applied to the initial request in
     * getSequences.
     */
    private List<AdaptiveMethod> addedMethods;

    @SuppressWarnings("WeakerAccess")
    public AdaptiveJob(@NonNull AdaptiveCore core, @NonNull AdaptiveRequest request){
        this.core = core;
        this.baseRequest = request;
        result = new AdaptiveResult(isRegistrationFlow() ? AdaptiveResult.AdaptiveOperation.SUGGEST_REG : AdaptiveResult.AdaptiveOperation.AUTH);
    }

    private boolean isRegistrationFlow() {
        return baseRequest.operation.registrationFlag;
    }

    /**
     * Retrieve failed methods from adaptive response
     * @return array of failed methods
     */
    public List<AdaptiveMethod> getFailedMethods(){
        // Null means no response or no failed list; an empty list means every entry was malformed.
        if (response == null || response.failedMethods == null){
            return null;
        }
        List<AdaptiveMethod> result = new ArrayList<>();
        for (JsonElement el : response.failedMethods){
            try {
                // Each element is parsed on its own, so one malformed entry is logged and skipped
                // instead of dropping the whole list.
                AdaptiveMethod method = new Gson().fromJson(el, AdaptiveMethod.class);
                result.add(method);
            } catch (JsonSyntaxException e) {
                Logger.w("AdaptiveJob", "Malformed failed method", e);
            }
        }
        return result;
    }

    public static class MethodsToVerify {
        public static final String ACTION_ENFORCE_REGISTRATION = "ENFORCE_REGISTRATION";
        public String action;
        public List<List<AdaptiveMethod>> methodsList;
    }

    /**
     * Retrieve methods from adaptive response
     * @param uiProxy  UI adapter to perform UI interaction and start methods
     * @param extra optional parameters for RP application
     * @return methods to verify, as arrays of methods for AND/OR policy combination
     * @throws AppSDKException
     */
    public MethodsToVerify getMethods(ActivityProxy uiProxy, HashMap<String, String> extra){
        // Sends or reuses the initial request; afterwards response is non-null and result.status
        // reflects its status code.
        getSequences(extra, uiProxy);
        AdaptiveStatus status = result.status;
        if (isRegistrationFlow()) {
            // Registration also treats PARTIAL_SUCCESS as done, while authentication stops early
            // only on SUCCESS.
            if (status == AdaptiveStatus.SUCCESS || status == AdaptiveStatus.PARTIAL_SUCCESS) {
                return null; //already registered
            }
            // In registration an empty or null selection is not an error and is handed on to
            // leastChoice as is.
            selectedSequences = filterAvailableSequences(response.authSequences,uiProxy, extra);
            //may be null
        } else {
            if (status == AdaptiveStatus.SUCCESS) {
                return null; //already authenticated
            }
            selectedSequences = filterAvailableSequences(response.authSequences,uiProxy, extra);
            if (selectedSequences == null || selectedSequences.isEmpty()) {
                AppSDKException ex = new AppSDKException(ResultType.NO_MATCH, "No suitable Auth sequences");
                throw core.attachErrorInfo(ex, currentRequest, response);
            }
        }
        // The server's rule-set action, such as ACTION_ENFORCE_REGISTRATION, is attached only when
        // the response carries a ruleSetResult.
        MethodsToVerify mtv = leastChoice.getMethods(selectedSequences);
        if (response.ruleSetResult != null) {
            mtv.action = response.ruleSetResult.action;
        }
        return mtv;
    }

    public AdaptiveResponse getSequences(HashMap<String, String> extra, ActivityProxy activityProxy) {

        Context ctx = activityProxy.getApplicationContext();

        AdaptiveOperation operation;
        if (isRegistrationFlow()){
            operation = AdaptiveOperation.INIT_ADAPTIVE_REG;
        } else {
            operation = AdaptiveOperation.INIT_ADAPTIVE;
        }

        // currentRequest is replaced even when the stored response is reused, so isInitialState
        // stays true after this call.
        currentRequest = buildRequest(operation, extra);
        // Only an authentication flow with a stored response skips the round trip; a registration
        // flow always sends a new initial request.
        if (currentRequest.operation == AdaptiveOperation.INIT_ADAPTIVE
                && response != null) {
            //adaptive repeated for not finished adaptive - return stored AdaptiveResponse
            return response;
        }
        // Restarts the expiry clock used by isExpired for each initial request actually sent.
        startTime = System.currentTimeMillis();

        if(addedMethods != null) {
            for(AdaptiveMethod addedMethod: addedMethods) {
                switch (addedMethod.type) {
                    // External Auth methods are reported to the server as already completed in the
                    // initial request.
                    case "External Auth": {
                        List<AdaptiveMethod> methods = currentRequest.completedMethods;
                        if(methods == null)
                            methods = new ArrayList<AdaptiveMethod>();
                        methods.add( addedMethod );
                        currentRequest.completedMethods = methods;
                    }
                    break;
                    case "FIDO Auth":
                        // The FIDO method's description becomes the request message, so the
                        // initOperation call below is skipped.
                        currentRequest.message = addedMethod.description;
                        break;
                }
            }
        }

        // checkPolicy is false here, unlike the eligibility check in filterAvailableSequences.
        AppSDK2.RPData initData = new AppSDK2.RPData()
                .setCallerActivityProxy(activityProxy)
                .setCheckPolicy(false)
                .setRemote(false);
        AppSDKPlus.initRpDataWithExtras(initData, extra);
        AppSDK2 sdk = new AppSDK2(ctx,core.getConfig().protocolType);
        if (currentRequest.message == null) {
            // A message is generated only when none was supplied: an AUTH request for the
            // authentication flow, a REG request for registration.
            currentRequest.message = sdk.initOperation(currentRequest.operation == AdaptiveOperation.INIT_ADAPTIVE ? AppSDK2.Operation.AUTH : AppSDK2.Operation.REG,initData).message;
        }
        try {
            sendRequest(extra);
        } catch (AppSDKException e){
            // Failed registrations are cleaned up even on error, but only when some response,
            // possibly from an earlier call, is available.
            if (this.response != null){
                deleteFailedRegistrations(ctx, sdk, initData, extra);
            }
            throw e;
        }
        if (response.completedMethods != null) {
            result.completedMethods.addAll(response.completedMethods);
        }
        // Cleanup runs after the completed methods are recorded and uses the response just
        // received.
        deleteFailedRegistrations(ctx, sdk, initData, extra);
        return response;
    }

    /**
     * Expiry applies only while the last request was an initial one; once a method request has
     * been sent the job never expires. With adaptiveTimeout 300, the job expires 300000 ms after
     * startTime.
     */
    public boolean isExpired(Context ctx) {
        if (!isInitialState())
            return false;
        int adaptiveTimeout = AppSDKConfig.getInstance(ctx)
                .get(AppSDKConfig.Key.adaptiveTimeout)
                .getAsInt();
        return (System.currentTimeMillis() - startTime) > adaptiveTimeout * 1000L;
    }

    public boolean isFinalized() {
        // A flow is finalized once the server reports any status other than INCOMPLETE.
        return response != null && AdaptiveStatus.fromErrorCode(response.statusCode) != AdaptiveStatus.INCOMPLETE;
    }

    public boolean isInitialState() {
        return currentRequest != null
                && (currentRequest.operation == AdaptiveOperation.INIT_ADAPTIVE
                || currentRequest.operation == AdaptiveOperation.INIT_ADAPTIVE_REG);
    }

    /**
     * Adds policyName (overwriting any existing one) to the options JSON in extra, e.g. {"a":1}
     * becomes {"a":1,"policyName":"<method name>"}; a non-null caller map is modified in place.
     * This path registers through AppSDKPlus and does not call sendRequest, so result.status is
     * left unchanged.
     */
    public void processFidoReg(ActivityProxy activityProxy, AdaptiveMethod method, HashMap<String, String> extra) {
        if (extra == null){
            extra = new HashMap<>();
        }
        JsonObject options;
        if (extra.containsKey("options")){
            options = JsonParser.parseString(extra.get("options")).getAsJsonObject();
        } else {
            options = new JsonObject();
        }
        options.addProperty("policyName", method.name);
        extra.put("options", options.toString());
        AuthenticationData authenticationData = new AppSDKPlus(core.getConfig(), activityProxy.getApplicationContext()).register(activityProxy, baseRequest.sessionData, extra);
        result.setAuthenticationData(authenticationData);
        result.completedMethods.add(method);
        // Marks the sequences containing this method as started, so later method selection can
        // take them into account.
        leastChoice.updateStartedSequences(method, selectedSequences);
    }

    /**
     * Runs a state loop driven by the method UI; the loop ends only by returning at OP_SUCCESS or
     * by throwing.
     */
    public AdaptiveResult processMethod(@NonNull ActivityProxy activityProxy, @NonNull List<AdaptiveMethod> methods, HashMap<String, String> extra) {
        Context ctx = activityProxy.getApplicationContext();
        // Works on a shallow copy of the first method; the full list is used only for the lockout
        // check and the UI's init data.
        AdaptiveMethod method = methods.get(0).clone();
        IMethodUI.OperationType operationType = isRegistrationFlow() ? IMethodUI.OperationType.REGISTRATION : IMethodUI.OperationType.AUTHENTICATION;
        IMethodUI methodUI = MethodUIFactory.getInstance().createMethodUI(activityProxy, method.type, extra);
        IMethodUI.OperationState state = IMethodUI.OperationState.OP_INIT;
        do {
            switch (state) {
                case OP_INIT:
                    // Lockout is checked before any server request, and a locked method goes
                    // straight to OP_LOCKED.
                    if (checkLockout(ctx, methods, methodUI)) {
                        state = IMethodUI.OperationState.OP_LOCKED;
                        break;
                    } else {
                        state = methodUI.getInitData(methods, method, operationType);
                    }
                    // A cancel at init leaves the switch, and the next iteration handles
                    // OP_CANCEL.
                    if (state.equals(IMethodUI.OperationState.OP_CANCEL)) {
                        break;
                    }
                    // A PENDING method was already initialized on the server, so no INIT_SETUP or
                    // INIT_VERIFY request is sent.
                    if (!(method.state != null && method.state.equals(AdaptiveMethod.STATE_PENDING))) {
                        AdaptiveOperation op;
                        if (isRegistrationFlow()) {
                            op = AdaptiveOperation.INIT_SETUP;
                        } else {
                            op = AdaptiveOperation.INIT_VERIFY;
                        }
                        currentRequest = buildRequest(op, extra);
                        currentRequest.method = method;
                        sendRequest(extra);
                    }
                    state = methodUI.getUpdateData(method);
                    break;
                case OP_UPDATE:
                    try {
                        // Each update sends a SETUP or VERIFY request; the UI then returns the
                        // next state based on the updated method.
                        applyMethodResult(ctx, method, extra);
                        state = methodUI.getUpdateData(method);
                        break;
                    } catch (AppSDKException ex) {
                        // On failure the UI is given the method from the latest response before
                        // the exception is rethrown.
                        methodUI.finish(response.method); //pass the error to the UI
                        throw ex;
                    }
                case OP_CANCEL:
                    // The server is told of the cancel only when it has issued a status handle and
                    // the flow is past its initial request; either way a USER_CANCELED exception
                    // is thrown.
                    if (method.statusHandle != null && !isInitialState()) {
                        //send cancel status
                        AdaptiveOperation op;
                        if (isRegistrationFlow()) {
                            op = AdaptiveOperation.CANCEL_SETUP;
                        } else {
                            op = AdaptiveOperation.CANCEL_VERIFY;
                        }
                        currentRequest = buildRequest(op, extra);
                        currentRequest.method = method;
                        sendRequest(extra);
                        result.status = AdaptiveStatus.USER_CANCELED;
                    }
                    throw wrapException(AdaptiveErrorInfoHelper.getAppSDKException(AdaptiveStatus.USER_CANCELED, ctx).setSubSystem(AppSDKException.SubSystem.NON_FIDO));
                case OP_SUCCESS:
                    // selectedSequences is null when getMethods was not used, so sequence tracking
                    // is skipped then.
                    if (selectedSequences != null) {
                        leastChoice.updateStartedSequences(method, selectedSequences);
                    }
                    methodUI.finish(response.method);
                    result.completedMethods.add(method);
                    return result;
                case OP_LOCKED:
                    result.status = AdaptiveStatus.MAX_ATTEMPTS_REACHED;
                    throw wrapException(AdaptiveErrorInfoHelper.getAppSDKException(result.status, ctx).setSubSystem(AppSDKException.SubSystem.NON_FIDO));
                default:
                    // Any other state asks the UI again for the method's update data.
                    state = methodUI.getUpdateData(method);
            }
        } while (true);
    }

    public void resetLastError() {
            // Restores the status from the stored response, discarding a status set locally such
            // as USER_CANCELED or MAX_ATTEMPTS_REACHED; it needs a response to exist.
            result.status = AdaptiveStatus.fromErrorCode(response.statusCode);

    }

    public void updateSessionData(@NonNull SessionData sessionData) {
        baseRequest.sessionData = sessionData;
    }



    /**
     * Queued methods take effect only in the next initial request built by getSequences.
     */
    public void addCompletedMethod(AdaptiveMethod addedMethod) {
        if (addedMethods == null) {
            addedMethods = new ArrayList<AdaptiveMethod>();
        }
        addedMethods.add(addedMethod);
    }

    private void applyMethodResult(Context ctx, AdaptiveMethod method, HashMap<String, String> extra) {

        AdaptiveOperation operation = isRegistrationFlow() ? AdaptiveOperation.SETUP : AdaptiveOperation.VERIFY;
        currentRequest = buildRequest(operation, extra);
        currentRequest.method = method;
        sendRequest(extra);
        // Only the first user name returned by the server is kept for getUserName.
        if (response.userNames != null && response.userNames.size() > 0) {
            this.lastUserName = response.userNames.get(0);
        }
        // Quick data is stored when extra contains the key quickAuthEnable, whatever its value,
        // and the response method carries a message.
        if (extra != null && extra.containsKey("quickAuthEnable")
                && response.method != null
                && response.method.data != null
                && response.method.data.has("message")) {
            result.quickData = QuickData.fromServer(response.method.data.get("message").getAsString(), ctx);
        }
    }

    public List<List<AdaptiveMethod>> getCurrentAuthSequences() {
        if (selectedSequences == null)
            return null;

        // Each sequence's methods are copied into a new list, in the order the sequences were
        // selected.
        ArrayList<List<AdaptiveMethod>> result = new ArrayList<>();
        for (Map.Entry<String, AdaptiveResponse.AuthMethods> stringAuthMethodsEntry : selectedSequences.entrySet()) {
            result.add(new ArrayList<>(stringAuthMethodsEntry.getValue().methods));
        }

        return result;
    }

    /**
     * Handles only failed methods of type FIDO Auth: a carried message is processed through
     * AppSDK2, and the listener gets a DELETE_REG event for each such method even when no message
     * is present.
     */
    private void deleteFailedRegistrations(@NonNull Context ctx, @NonNull AppSDK2 appSDK, @NonNull AppSDK2.RPData rpData, HashMap<String, String> extraData){
        List<AdaptiveMethod> failedMethods = getFailedMethods();
        if (failedMethods == null || failedMethods.isEmpty()){
            return;
        }
        for (AdaptiveMethod am: failedMethods){
            if (!"FIDO Auth".equals(am.type)){
                continue;
            }
            if (am.data != null && am.data.has("message")) {
                appSDK.process(rpData, am.data.get("message").getAsString());
            }
            IOperationResultListener.OperationData data = new IOperationResultListener.OperationData();
            data.handle = null;
            data.quickData = extraData != null ? extraData.get("quickAuthData") : null;
            // Requires baseRequest to hold session data, because the user name is read from it.
            data.username = baseRequest.sessionData.get("userName");
            OperationResultListener.getInstance(ctx).onComplete(OperationResultListener.ListenerOperationType.DELETE_REG, data,extraData);
        }
    }

    private void sendRequest(HashMap<String, String> extra) {
        // The response is stored before the status is parsed, so error info attached later refers
        // to this response.
        response = core.execute(currentRequest, extra);
        result.status = AdaptiveStatus.fromErrorCode(response.statusCode);
        new MessageStatusParser(result, currentRequest, response,core).process();
    }

    private boolean checkLockout(@NonNull Context ctx, @NonNull List<AdaptiveMethod> sequences, IMethodUI ui) {
        // The otpConfig values are applied to the anti-hammering instance on every check, before
        // the lock state is read.
        AdaptiveAntiHammering adaptiveAntiHammering = AdaptiveAntiHammering.getInstance(ctx, sequences);
        JsonElement cfg = AppSDKConfig.getInstance(ctx).get(AppSDKConfig.Key.otpConfig);
        if (cfg != null) {
            JsonObject jo = cfg.getAsJsonObject();
            if (jo.has("maxFalseAttempts")) {
                adaptiveAntiHammering.setMaxFalseAttemptsCount(jo.get("maxFalseAttempts").getAsInt());
            }
            if (jo.has("probationPeriod")) {
                adaptiveAntiHammering.setProbationPeriod(jo.get("probationPeriod").getAsInt());
            }
            if (jo.has("lockoutPeriod")) {
                adaptiveAntiHammering.setLockoutPeriod(jo.get("lockoutPeriod").getAsInt());
            }
        }
        boolean locked = false;
        // Registration is never locked; in authentication, one locked method type in the list
        // locks the whole call.
        if (!isRegistrationFlow()) {
            for (AdaptiveMethod m : sequences) {
                if (adaptiveAntiHammering.getLockedState(m.type) > 0) {
                    locked = true;
                    break;
                } else {
                    locked = false;
                }
            }
        }
        if (locked) {
            // The UI is shown a placeholder method in the LOCKED state so it can display the
            // lockout.
            AdaptiveMethod adaptiveMethod = new AdaptiveMethod();
            adaptiveMethod.data = null;
            adaptiveMethod.state = AdaptiveMethod.STATE_LOCKED;
            ui.getUpdateData(adaptiveMethod);
        }
        return locked;
    }


    /**
     * Drops a sequence when it has a method type the UI factory does not support, or a FIDO Auth
     * method whose message AppSDK2 does not process with SUCCESS. isFidoEligible true means the
     * sequence is dropped. Results are cached per message, so if sequences A and B both hold a
     * FIDO method with the same failing message, A triggers the one check and B is dropped using
     * the cached true.
     */
    private HashMap<String, AdaptiveResponse.AuthMethods> filterAvailableSequences(HashMap<String, AdaptiveResponse.AuthMethods> sequences, @NonNull ActivityProxy activityProxy, HashMap<String, String> extra) {
        HashMap<String, AdaptiveResponse.AuthMethods> result = new LinkedHashMap<>();
        // Null or empty input returns null, while input where every sequence is dropped returns an
        // empty map.
        if (sequences == null || sequences.isEmpty()) {
            return null;
        }
        HashMap<String, Boolean> fidoEligible = new HashMap<>();
        for (String seqName: sequences.keySet()){
            AdaptiveResponse.AuthMethods seq = sequences.get(seqName);
            boolean isFidoEligible = false;
            for (AdaptiveMethod method : seq.methods) {
                if (!MethodUIFactory.getInstance().isSupported(method.type)) {
                    isFidoEligible = true;
                    break;
                } else if (method.type.equals("FIDO Auth")) {
                    String message = FidoAuthMethodUI.getFidoMessage(method);
                    if (message == null) {
                        //skip this method - it carries no FIDO message
                        continue;
                    }
                    Boolean resultFlag = fidoEligible.get(message);
                    if (resultFlag == null) {
                        AppSDK2.RPData rpData = new AppSDK2.RPData()
                                .setCallerActivityProxy(activityProxy)
                                .setCheckPolicy(true)
                                .setRemote(false);
                        AppSDKPlus.initRpDataWithExtras(rpData, extra);
                        AppSDK2 appSDK = new AppSDK2(activityProxy.getApplicationContext(),core.getConfig().protocolType);
                        if (appSDK.process(rpData, message).status.equals(ResultType.SUCCESS)) {
                            fidoEligible.put(message, false);
                        } else {
                            fidoEligible.put(message, true);
                            isFidoEligible = true;
                            break;
                        }
                    } else {
                        isFidoEligible = resultFlag;
                        if (isFidoEligible) {
                            break;
                        }
                    }
                }
            }
            if (!isFidoEligible) {
                result.put(seqName, seq); //only eligible sequences added to result
            }
        }
        return result;
    }

    private AdaptiveRequest buildRequest(AdaptiveOperation operation, HashMap<String, String> extra) {
        AdaptiveRequest requestData = baseRequest.clone();
        requestData.operation = operation;
        // A FALSE requirement sends no id, TRUE creates a new correlation id, and null reuses the
        // stored response's id, which needs an earlier response.
        requestData.id = Boolean.FALSE.equals(operation.idRequirement)
                ? null
                : Boolean.TRUE.equals(operation.idRequirement)
                ? core.createCorrelationId(extra)
                : response.id;

        if (extra == null)
            return requestData;

        // Caller options override the cloned values only when the key is present; malformed
        // contextData or options JSON fails with FAILURE and attached error info.
        if (extra.containsKey("ruleSetName")) {
            requestData.ruleSetName = extra.get("ruleSetName");
        }
        if (extra.containsKey("contextData")) {
            try {
                requestData.contextData = new Gson().fromJson(extra.get("contextData"), JsonObject.class);
            } catch (JsonSyntaxException e) {
                AppSDKException ex = new AppSDKException(ResultType.FAILURE, "Invalid json on context data", e);
                throw core.attachErrorInfo(ex,currentRequest,response);
            }

        }
        if (extra.containsKey("options")) {
            try {
                requestData.optionsData = new Gson().fromJson(extra.get("options"), JsonObject.class);
            } catch (JsonSyntaxException e) {
                AppSDKException ex = new AppSDKException(ResultType.FAILURE, "Invalid json on key options", e);
                throw core.attachErrorInfo(ex,currentRequest,response);
            }
        }
        return requestData;
    }

    /**
     * Attaches the current request and last response to the exception so the caller sees which
     * step failed.
     */
    private AppSDKException wrapException(AppSDKException ex) {
        return core.attachErrorInfo(ex,currentRequest, response);
    }

    public AdaptiveResult getResult() {
        return result;
    }

    public String getUserName() {
        return this.lastUserName;
    }

    /**
     * True once getSequences has sent an initial request.
     */
    public boolean isStarted() {
        return startTime != 0;
    }
}
