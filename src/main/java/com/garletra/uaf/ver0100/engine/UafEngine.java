/*
 * Turns parsed protocol messages into authenticator calls and response JSON for three operations:
 * registration, authentication and deregistration. parseRequest builds a typed request from JSON,
 * and startExtensionProcessing starts the extensions and stores the authenticator filter chain on
 * the request task. getAuthenticators reads that chain to pick authenticators through the policy
 * and the filters, and process sends each picked authenticator an ASM request and builds the
 * response. finishExtensionProcessing lets the extensions finish on the response JSON. The one
 * PlayIntegrityProcessor per engine holds the last response built by process, and the
 * PlayIntegrity extension processor reads it to derive a nonce.
 */
package com.garletra.uaf.ver0100.engine;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.message.AuthenticationRequest;
import com.garletra.uaf.ver0100.message.AuthenticationResponse;
import com.garletra.uaf.ver0100.message.DeregistrationRequest;
import com.garletra.uaf.ver0100.message.RegistrationRequest;
import com.garletra.uaf.ver0100.message.RegistrationResponse;
import com.garletra.uaf.ver0100.message.UafMessage;
import com.garletra.uaf.ver0100.message.UafRequest;
import com.garletra.uaf.ver0100.message.UafResponse;
import com.garletra.uaf.ver0100.types.AuthenticatorRegistrationAssertion;
import com.garletra.uaf.ver0100.types.AuthenticatorSignAssertion;
import com.garletra.uaf.ver0100.types.ChannelBinding;
import com.garletra.uaf.ver0100.types.DeregisterAuthenticator;
import com.garletra.uaf.ver0100.types.FinalChallengeParams;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.garletra.uaf.ver0100.types.Policy;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.ASMRequest;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateIn;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateOut;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterOut;
import com.dorrotro.android.client.extension.ExtensionLoader;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.extension.PlayIntegrity;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.AuthenticatorFilterChainFactory;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.client.utils.JsonObjectAdapter;
import com.dorrotro.android.client.utils.KeyLock;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.StrictTypeAdapter;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.dorrotro.android.uaf.framework.service.Authenticator;
import com.dorrotro.android.uaf.framework.service.AuthenticatorManager;
import com.dorrotro.android.uaf.framework.service.DefaultAuthenticatorFilterChainFactory;
import com.dorrotro.android.uaf.framework.service.EligibleAuthenticators;
import com.dorrotro.android.uaf.framework.service.FacetIDsValidator;
import com.dorrotro.android.uaf.framework.service.UafPolicyProcessor;
import com.dorrotro.android.uaf.framework.service.UafProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UafEngine {
    private static final String TAG = "UafEngine";

    /**
     * Shared metrics instance; process starts and ends a timer named from TAG plus the operation,
     * for example "UafEngine:processRegister".
     */
    private final Tabulator tabulator = Tabulator.getInstance();
    /**
     * Written by process (regResponse or authResponse) and handed to the PlayIntegrity processor
     * in startExtensionProcessing, so a nonce reflects the response this engine built last.
     */
    private final PlayIntegrityProcessor playIntegrityProcessor;

    public UafEngine() {
        playIntegrityProcessor = new PlayIntegrityProcessor();
    }

    /**
     * Validates the calling process (pid, uid, activity proxy, origin, local flag and the header's
     * protocol version) against the header appID and returns the facet ID the validator yields;
     * every operation calls this before it resolves its app ID.
     */
    private String getFacetId(UafProcessor.UafRequestTask requestTask, UafMessage message) {
        return new FacetIDsValidator(message.header.appID, Mfac.Instance().getContext())
                .validateCaller(requestTask.mCallingPid, requestTask.mCallingUid, requestTask.mActivityProxy,
                        requestTask.mOrigin, requestTask.mIsLocal, message.header.upv);
    }

    /**
     * Parses the response JSON twice: first as a generic UafResponse to read the operation type,
     * then as the concrete Reg or Auth class so Gson fills the subclass fields. Any other type, a
     * null result or a parse error becomes PROTOCOL_ERROR. The header extensions then go to
     * em.finish, and the result is turned back into a JSON tree.
     */
    public JsonElement finishExtensionProcessing(JsonElement jsonMsg, ExtensionManager em) {
        UafMessage msg;
        Gson gson = new Gson();

        try {
            msg = gson.fromJson(jsonMsg, UafResponse.class);
            // Gson returns null for a JSON null or empty input, which counts as no message.
            if (msg == null) {
                throw new UafException(Outcome.PROTOCOL_ERROR);  // no message received
            } else {
                switch (msg.getOperationType()) {
                    case Reg:
                        msg = gson.fromJson(jsonMsg, RegistrationResponse.class);
                        break;
                    case Auth:
                        msg = gson.fromJson(jsonMsg, AuthenticationResponse.class);
                        break;
                    default:
                        throw new UafException(Outcome.PROTOCOL_ERROR);
                }
            }
        } catch (JsonParseException e) {
            Logger.e("UafEngine", "Failed to parse response.", e);
            throw new UafException(Outcome.PROTOCOL_ERROR);
        }

        // Make sure that exts is not null
        if (msg.header.exts == null) {
            // ExtensionList and em.finish are given a real list even when the response had no
            // extensions.
            msg.header.exts = new ArrayList<>();
        }

        ExtensionList extList = new ExtensionList(msg.header.exts);

        em.finish(extList, null);

        // An empty list is turned back into null because plain Gson leaves null fields out, so the
        // serialized response has no "exts" field instead of an empty array.
        if (msg.header.exts.isEmpty()) {
            msg.header.exts = null;
        }

        return gson.toJsonTree(msg);
    }

    /**
     * Picks the authenticators for a request. Dereg returns every known authenticator unchanged.
     * Reg starts from all of them, and Auth keeps only those registered for the resolved app ID.
     * Reg and Auth then go through the policy processor, the task's filter chain, and a match of
     * the filters' first choice against the accepted policy combinations. In check-policy mode the
     * candidates are recorded as JSON in the task's additional data and an empty list is returned.
     * If the filters leave nothing, NO_MATCH is thrown.
     */
    public List<Authenticator> getAuthenticators(UafProcessor.UafRequestTask requestTask, Object message) {
        UafMessage uafMessage = null;
        Policy policy = null;

        try {
            // The cast fails only on a wrong type; a null reference passes it and is caught by the
            // check below.
            uafMessage = (UafMessage) message;
        } catch (ClassCastException e) {
            throw new UafException(Outcome.PROTOCOL_ERROR);  // Invalid message type received
        }

        if (uafMessage == null) {
            throw new UafException(Outcome.PROTOCOL_ERROR);  // Invalid message type received
        }

        // Stays empty for Reg and Dereg; only the Auth branch fills it.
        String facetId = "";

        List<Authenticator> authenticators = AuthenticatorManager.instance(requestTask.mActivityProxy).getAuthenticators();

        // This check runs before the switch, so even a Dereg request fails with NO_MATCH when the
        // manager knows no authenticators.
        if (authenticators == null || authenticators.size() == 0) {
            Logger.e("UafEngine", "Failed to get authenticator list.");
            throw new UafException(Outcome.NO_MATCH);
        }

        List<Authenticator> retAuthenticators = new ArrayList<>();

        switch (uafMessage.getOperationType()) {
            case Reg: {
                RegistrationRequest regRequest = (RegistrationRequest) uafMessage;
                policy = regRequest.policy;

                // Show the EULA unless only the policy is being checked
                if (!requestTask.mCheckPolicy) {
                    // Check-policy requests only ask which authenticators would fit, so no EULA is
                    // shown for them; an AsmException from the dialog is reported as CANCELED.
                    try {
                        Mfac.Instance().showEulaDialog();
                    } catch (AsmException e) {
                        throw new UafException(Outcome.CANCELED);
                    }
                }

                break;
            }

            case Auth: {
                AuthenticationRequest authRequest = (AuthenticationRequest) uafMessage;
                policy = authRequest.policy;

                // After the next line the variable holds the app ID rather than the facet ID, and
                // registration is checked against that value. For example, an empty header appID
                // makes the validated facet ID the key.
                facetId = getFacetId(requestTask, uafMessage);

                facetId = resolveAppId(uafMessage, facetId);
                List<Authenticator> findAuthenticators = new ArrayList<>();
                for (final Authenticator authenticator : authenticators) {
                    if (authenticator.isRegistered(facetId)) {
                        findAuthenticators.add(authenticator);
                    }
                }
                authenticators = findAuthenticators;
                break;
            }

            case Dereg:
                // Dereg returns before the enabled check, the policy and the filters.
                return authenticators;

            default:
                throw new UafException(Outcome.PROTOCOL_ERROR);  // Invalid message type received
        }

        // This applies only to Reg and Auth, which are the only types that reach this point.
        if (!Mfac.Instance().isEnabled()) {
            Logger.e("UafEngine", "MFAC is not enabled.");
            throw new UafException(Outcome.NO_MATCH);
        }

        // Get authenticate list which matched policy
        UafPolicyProcessor policyProcessor = new UafPolicyProcessor(policy.accepted, policy.disallowed, authenticators);

        // The policy processor was built over the list narrowed above; the index of each
        // AcceptedAuthnr points into this eligible list, and that is how the policy matches are
        // mapped back to authenticators below.
        EligibleAuthenticators eligibleAuthnrs = policyProcessor.getEligibleAuthnrs();

        List<List<UafPolicyProcessor.AcceptedAuthnr>> accepted;

        // For Auth, a policy with no accepted entries means any eligible authenticator may be
        // used, so every authenticator is taken instead of the policy-matched combinations. Reg
        // always uses the policy matches.
        if (uafMessage.getOperationType() == OperationHeader.OperationType.Auth && policy.accepted.size() == 0) {
            accepted = policyProcessor.getAllAuthnrs();
        } else {
            accepted = policyProcessor.getAcceptedAuthnrs();
        }

        if (accepted == null || accepted.size() == 0) {
            throw new UafException(Outcome.NO_MATCH, "No accepted authenticators");
        }

        Logger.i("UafEngine", accepted.size() + " authenticators accepted");

        // Go through each accepted authenticator select one by one
        // - Apply AuthenticatorFilters
        IAuthenticatorFilter.OperationType operationType =
                uafMessage.getOperationType() == OperationHeader.OperationType.Reg
                        ? IAuthenticatorFilter.OperationType.Reg
                        : IAuthenticatorFilter.OperationType.Auth;

        // Each accepted combination becomes a list of AuthenticatorInfo in the same order, e.g.
        // accepted [[A],[B,C]] becomes [[infoA],[infoB,infoC]]. Dereg has already returned, so the
        // filter operation type above is Auth for everything except Reg.
        List<List<AuthenticatorInfo>> possibleAuthenticators = new ArrayList<>();
        for (final List<UafPolicyProcessor.AcceptedAuthnr> algAuthnr : accepted) {
            // Get AuthenticatorInfo of each selected authenticator element
            List<AuthenticatorInfo> alg = new ArrayList<>();
            for (final UafPolicyProcessor.AcceptedAuthnr authnr : algAuthnr) {
                alg.add(eligibleAuthnrs.getAuthenticators().get(authnr.index).getAuthnrInfo());
            }
            possibleAuthenticators.add(alg);
        }

        AuthenticatorFilterOutParams filterOutParams = null;
        AuthenticatorFilterInParams filterInParams = new AuthenticatorFilterInParams();

        filterInParams.disallowedAAIDs = eligibleAuthnrs.getDisallowedAAIDs();
        filterInParams.context = requestTask.mContext;
        filterInParams.activityProxy = requestTask.mActivityProxy;
        filterInParams.operationType = operationType;
        filterInParams.showWhenLocked = requestTask.mShowWhenLocked;
        filterInParams.checkPolicy = requestTask.mCheckPolicy;

        filterInParams.authenticators = new ArrayList<>();
        // Each inner list is copied so that changes the filters make to their input do not reach
        // possibleAuthenticators, which is compared against the filter output later.
        for (final List<AuthenticatorInfo> authInfos : possibleAuthenticators)
            filterInParams.authenticators.add(new ArrayList<>(authInfos));

        boolean retryOnCancel = false;

        // Filters run in chain order, and each one's output becomes the next one's input. User
        // cancel, system cancel and timeout abort with their own outcomes, and the retry flag
        // stays set once any filter sets it.
        for (final IAuthenticatorFilter authenticatorFilter : requestTask.mAuthenticatorFilters) {
            filterOutParams = authenticatorFilter.process(filterInParams);

            // Operation was cancelled by user, stop execution and return error
            if (filterOutParams.mOperationCanceled) {
                throw new UafException(Outcome.CANCELED);
            }

            if (filterOutParams.mOperationSystemCanceled) {
                throw new UafException(Outcome.SYSTEM_CANCELED);
            }

            if (filterOutParams.mOperationTimeout) {
                throw new UafException(Outcome.USER_NOT_RESPONSIVE);
            }

            if (filterOutParams.mRetryOnCancel) {
                retryOnCancel = true;
            }

            // Logged only when a filter changes the count, e.g. "3 -> 1: SomeFilter".
            if (filterInParams.authenticators.size() != filterOutParams.mAuthenticators.size()) {
                Logger.i("UafEngine", String.format(Locale.getDefault(), "%d -> %d: %s",
                        filterInParams.authenticators.size(), filterOutParams.mAuthenticators.size(),
                        authenticatorFilter.getClass().getSimpleName()));
            }

            filterInParams.authenticators = filterOutParams.mAuthenticators;
        }

        // The retry flag is stored on the task for the code that called this method.
        requestTask.mRetryOnCancel = retryOnCancel;

        JsonArray possibleAuthenticatorsJson = null;
        // Check-policy report. When the policy disallows AAIDs, each combination still in the
        // filter output is listed as allowed, and one whose first AAID is disallowed is listed as
        // not allowed; combinations dropped for other reasons are left out. Otherwise every
        // combination in the final output is listed as allowed. Only the first authenticator of
        // each combination appears.
        if (requestTask.mCheckPolicy) {
            possibleAuthenticatorsJson = new JsonArray();
            List<String> disallowedAAIDs = filterInParams.disallowedAAIDs;
            if ((disallowedAAIDs != null) && (!disallowedAAIDs.isEmpty())) {
                // mark allowed Authenticators with isAllowed = true, and the disallowed ones with false
                for (final List<AuthenticatorInfo> authInfos : possibleAuthenticators) {
                    // contains compares whole lists with List.equals, so a combination counts as
                    // allowed only when the output holds an equal list.
                    if (filterOutParams.mAuthenticators.contains(authInfos)) {
                        possibleAuthenticatorsJson.add(authenticatorInfoToJson(authInfos.get(0), true));
                    } else if (filterInParams.disallowedAAIDs.contains(authInfos.get(0).aaid)) {
                        possibleAuthenticatorsJson.add(authenticatorInfoToJson(authInfos.get(0), false));
                    }
                }
            } else {
                // all returned Authenticators are available
                for (final List<AuthenticatorInfo> authInfos : filterOutParams.mAuthenticators) {
                    possibleAuthenticatorsJson.add(authenticatorInfoToJson(authInfos.get(0), true));
                }
            }
            // The report goes into the task's additional data under "authenticators", whatever the
            // outcome below.
            requestTask.addAdditionalData("authenticators", possibleAuthenticatorsJson);
        }

        List<UafPolicyProcessor.AcceptedAuthnr> finalSelectedAuthnrs = new ArrayList<>();
        // The first entry of the last filter's output is taken as the user's selection. An empty
        // output, or an empty filter chain that leaves filterOutParams null, falls through to
        // NO_MATCH.
        if (filterOutParams != null && filterOutParams.mAuthenticators != null && !filterOutParams.mAuthenticators.isEmpty()) {
            List<AuthenticatorInfo> selectedAuthenticatorsList = filterOutParams.mAuthenticators.get(0);

            for (final List<UafPolicyProcessor.AcceptedAuthnr> acceptedAuthnr : accepted) {
                // Match the selected AAIDs with the policy match list
                if (operationType != IAuthenticatorFilter.OperationType.Auth) {
                    // Reg: every selected AAID must appear in the accepted combination, in any
                    // order, and the first combination that covers them all wins. For example,
                    // selected [X,Y] against accepted [[X],[Y,X]] fails on the first combination
                    // at Y and yields [X,Y] from the second, in selected order.
                    finalSelectedAuthnrs = new ArrayList<>();
                    for (final AuthenticatorInfo selectedAuthenticator : selectedAuthenticatorsList) {
                        boolean gotAAID = false;
                        for (final UafPolicyProcessor.AcceptedAuthnr acceptedA : acceptedAuthnr) {
                            if (acceptedA.aaid.equals(selectedAuthenticator.aaid)) {
                                gotAAID = true;
                                finalSelectedAuthnrs.add(acceptedA);
                                break;
                            }
                        }
                        if (!gotAAID) {
                            // There is at least one aaid that is not matched (not found in this acceptedAuthnr):
                            // drop all found aaids and check the next acceptedAuthnr
                            finalSelectedAuthnrs = new ArrayList<>();
                            break;
                        }
                    }
                    if (!finalSelectedAuthnrs.isEmpty()) {
                        break;  // Found a matching one
                    }

                } else {  // Auth: the selected list must match in size and order
                    // Auth: the combination must have the same length and the same AAID at each
                    // position, so selected [X,Y] matches [X,Y] but not [Y,X].
                    if (acceptedAuthnr.size() != selectedAuthenticatorsList.size()) {
                        continue;
                    }
                    boolean matched = true;
                    for (int i = 0; i < acceptedAuthnr.size(); i++) {
                        if (!acceptedAuthnr.get(i).aaid.equals(selectedAuthenticatorsList.get(i).aaid)) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        finalSelectedAuthnrs = acceptedAuthnr;
                        break;
                    }
                }
            }

            // Check-policy returns the still-empty list; its result is the JSON report stored
            // above.
            if (requestTask.mCheckPolicy) {
                return retAuthenticators;
            }

            // The authenticator instances come from the eligible list by index, and the policy's
            // key IDs are set on each one so process can send them in AuthenticateIn. If no
            // accepted combination matched, nothing is added and an empty list is returned rather
            // than NO_MATCH.
            for (final UafPolicyProcessor.AcceptedAuthnr aa : finalSelectedAuthnrs) {
                Authenticator ea = eligibleAuthnrs.getAuthenticators().get(aa.index);
                ea.setKeyIDs(aa.keyIDList);
                retAuthenticators.add(ea);
            }

            return retAuthenticators;
        }

        // Throw exception with accepted authenticators
        UafException uafException = new UafException(Outcome.NO_MATCH, "No accepted authenticators");
        // The accepted-authenticator JSON is null here unless check-policy mode built it.
        uafException.setAcceptedAuthenticators(possibleAuthenticatorsJson);
        throw uafException;
    }

    public OperationHeader.OperationType getOperationType(Object message) {
        // Unchecked cast: a non-UafMessage argument throws ClassCastException instead of a
        // UafException.
        UafMessage uafMessage = (UafMessage) message;

        return uafMessage.getOperationType();
    }

    /**
     * Uses the same two-pass parse as finishExtensionProcessing, but with the strict Gson builder,
     * and checks isValid on both the generic and the concrete message. A null message, an invalid
     * message, an unknown operation or any JsonParseException ends in PROTOCOL_ERROR.
     */
    public Object parseRequest(JsonElement jsonMsg) {
        UafMessage msg;
        Gson gson = StrictTypeAdapter.GsonBuilder().create();

        try {
            msg = gson.fromJson(jsonMsg, UafMessage.class);

            // The base-type check happens before the operation type is read.
            if (msg == null || !msg.isValid()) {
                throw new UafException(Outcome.PROTOCOL_ERROR);  // no message received
            } else {
                UafMessage obj;
                switch (msg.getOperationType()) {
                    case Reg:
                        obj = gson.fromJson(jsonMsg, RegistrationRequest.class);
                        break;
                    case Auth:
                        obj = gson.fromJson(jsonMsg, AuthenticationRequest.class);
                        break;
                    case Dereg:
                        obj = gson.fromJson(jsonMsg, DeregistrationRequest.class);
                        break;
                    default:
                        throw new UafException(Outcome.PROTOCOL_ERROR);
                }

                // The concrete request must also pass its own validity check, so a header that is
                // valid on its own is not enough.
                if (obj.isValid()) {
                    return obj;
                }

                throw new UafException(Outcome.PROTOCOL_ERROR);
            }
        } catch (JsonParseException e) {
            Logger.e("UafEngine", "Failed to parse message.", e);
            throw new UafException(Outcome.PROTOCOL_ERROR);
        }
    }

    /**
     * Runs the operation on the authenticators that getAuthenticators chose. For Reg and Auth, one
     * final challenge is built per request, shared by every authenticator call and copied into the
     * response's fcParams. The AAIDs are locked, and each authenticator is called in list order,
     * with its assertion appended. The first AsmException aborts the loop as a UafException
     * carrying its error and extensions. Dereg deregisters each listed authenticator and returns
     * null.
     */
    public JsonElement process(@NonNull UafProcessor.UafRequestTask requestTask, @NonNull Object msgObj, @NonNull List<Authenticator> authnrs) {
        UafMessage msg = (UafMessage) msgObj;
        UafResponse response = null;
        switch (msg.getOperationType()) {
            case Reg: {
                RegistrationRequest request = (RegistrationRequest) msg;
                tabulator.startTimer(TAG + ":processRegister");

                try {
                    String facetId = getFacetId(requestTask, request);
                    String appId = resolveAppId(request, facetId);
                    List<AuthenticatorRegistrationAssertion> authenticatorRegistrationAssertions = new ArrayList<>();
                    String finalChallenge = buildFinalChallenge(appId, request.challenge, requestTask.mChannelBindings, facetId);

                    RegisterIn registerIn = new RegisterIn();
                    registerIn.appID = appId;
                    registerIn.username = request.username;
                    registerIn.finalChallenge = finalChallenge;

                    // The keys of all the chosen AAIDs are locked before the first ASM call; an
                    // interrupt while waiting becomes SYSTEM_CANCELED.
                    lockKeys(authnrs);
                    for (Authenticator authnr : authnrs) {
                        AuthenticatorInfo authnrInfo = authnr.getAuthnrInfo();
                        // One RegisterIn is reused, so only the attestation type changes between
                        // authenticators.
                        registerIn.attestationType = authnr.getAttestationType();

                        try {
                            // The JsonObjectAdapter-configured Gson is used both to build the ASM
                            // arguments and to read the ASM response data.
                            Gson nullableGson = JsonObjectAdapter.GsonBuilder().create();
                            ASMRequest asmRequest = new ASMRequest();
                            asmRequest.args = (JsonObject) nullableGson.toJsonTree(registerIn);
                            // Each authenticator receives the request's header extensions unless
                            // its AAID is configured to get none; see getFilteredExtensions.
                            asmRequest.exts = getFilteredExtensions(request, authnrInfo.aaid);

                            ASMResponse asmResponse = authnr.register(asmRequest);

                            RegisterOut registerOut = nullableGson.fromJson(asmResponse.responseData, RegisterOut.class);

                            // The AuthenticatorInfo is round-tripped into a JsonObject so the
                            // "icon" member can be removed before the info is embedded as the
                            // string data of an AuthenticatorInfo extension.
                            JsonObject asmResponseData = nullableGson.fromJson(nullableGson.toJson(authnr.getAuthnrInfo()), JsonObject.class);
                            asmResponseData.remove("icon");  // Leave the icon out of the AuthenticatorInfo extension

                            JsonArray extensionsArray = new JsonArray();
                            extensionsArray.add(nullableGson.toJsonTree(new Extension("dorrotro.AuthenticatorInfo", nullableGson.toJson(asmResponseData), false)));
                            // Called once per authenticator, each time with a one-element array.
                            requestTask.addAdditionalData("exts", extensionsArray);
                            // An empty extension list is mapped to null so the assertion carries
                            // no "exts" when the ASM returned none.
                            if (asmResponse.exts != null && asmResponse.exts.isEmpty()) {
                                asmResponse.exts = null;
                            }
                            // For Reg, the assertion scheme comes from RegisterOut; the Auth
                            // branch takes it from the authenticator info instead.
                            AuthenticatorRegistrationAssertion authenticatorRegistrationAssertion =
                                    new AuthenticatorRegistrationAssertion(registerOut.assertionScheme,
                                            registerOut.assertion, asmResponse.exts);
                            authenticatorRegistrationAssertions.add(authenticatorRegistrationAssertion);
                        } catch (AsmException e) {
                            throw new UafException(e.error(), e.getExtensions());
                        }
                    }

                    // Building response message
                    RegistrationResponse registrationResponse = new RegistrationResponse(appId);
                    // The response reuses the request's header object, so appID, upv, operation
                    // and extensions are carried over as they are.
                    response = registrationResponse;
                    registrationResponse.header = request.header;
                    registrationResponse.fcParams = finalChallenge;
                    registrationResponse.assertions = authenticatorRegistrationAssertions;

                    // Kept so the PlayIntegrity nonce can be derived from these assertions and
                    // fcParams.
                    playIntegrityProcessor.regResponse = registrationResponse;
                } finally {
                    tabulator.endTimer(TAG + ":processRegister");
                }
                break;
            }
            case Auth: {
                AuthenticationRequest request = (AuthenticationRequest) msg;
                tabulator.startTimer(TAG + ":processAuthenticate");
                try {
                    String facetId = getFacetId(requestTask, request);
                    String appId = resolveAppId(request, facetId);
                    List<AuthenticatorSignAssertion> authenticatorSignAssertions = new ArrayList<>();
                    String finalChallenge = buildFinalChallenge(appId, request.challenge, requestTask.mChannelBindings, facetId);

                    AuthenticateIn authenticateIn = new AuthenticateIn();
                    authenticateIn.appID = appId;
                    authenticateIn.finalChallenge = finalChallenge;
                    // The transaction list is passed through unchanged to every authenticator.
                    authenticateIn.transaction = request.transaction;

                    lockKeys(authnrs);
                    for (Authenticator authnr : authnrs) {
                        AuthenticatorInfo authnrInfo = authnr.getAuthnrInfo();
                        // Key IDs were set on the authenticator by getAuthenticators from the
                        // policy match; they are only put into AuthenticateIn when the list is
                        // non-empty.
                        if (!authnr.getKeyIDs().isEmpty()) {
                            authenticateIn.keyIDs = authnr.getKeyIDs();
                        }

                        try {
                            Gson nullableGson = JsonObjectAdapter.GsonBuilder().create();
                            ASMRequest asmRequest = new ASMRequest();
                            asmRequest.args = (JsonObject) nullableGson.toJsonTree(authenticateIn);
                            asmRequest.exts = getFilteredExtensions(request, authnrInfo.aaid);

                            ASMResponse asmResponse = authnr.authenticate(asmRequest);

                            AuthenticateOut authenticateOut = nullableGson.fromJson(asmResponse.responseData, AuthenticateOut.class);
                            if (asmResponse.exts != null && asmResponse.exts.isEmpty()) {
                                asmResponse.exts = null;
                            }
                            AuthenticatorSignAssertion authenticatorSignAssertion =
                                    new AuthenticatorSignAssertion(authnrInfo.assertionScheme,
                                            authenticateOut.assertion, asmResponse.exts);
                            authenticatorSignAssertions.add(authenticatorSignAssertion);
                        } catch (AsmException e) {
                            throw new UafException(e.error(), e.getExtensions());
                        }
                    }

                    // Building response message
                    AuthenticationResponse authenticationResponse = new AuthenticationResponse(appId);
                    // As with Reg, the response header is the request's own header object.
                    response = authenticationResponse;
                    response.header = request.header;
                    authenticationResponse.fcParams = finalChallenge;
                    authenticationResponse.assertions = authenticatorSignAssertions;
                    // Only authResponse is set here; generateNonce checks authResponse before
                    // regResponse.
                    playIntegrityProcessor.authResponse = authenticationResponse;
                } finally {
                    tabulator.endTimer(TAG + ":processAuthenticate");
                }
                break;
            }

            // Deregistration builds no response, and its timer is ended after the loop rather than
            // in a finally block.
            case Dereg: {
                DeregistrationRequest request = (DeregistrationRequest) msg;
                tabulator.startTimer(TAG + ":processDeregister");

                List<DeregisterAuthenticator> deregisterAuthenticatorList = request.authenticators;
                String facetId = getFacetId(requestTask, request);

                // The value passed on as facetId is the resolved app ID: the header appID when
                // present, otherwise the validated facet ID.
                facetId = resolveAppId(request, facetId);

                // Each listed entry is handed to the manager together with the chosen
                // authenticators and the extensions filtered for that entry's AAID.
                for (DeregisterAuthenticator deregisterAuthenticator : deregisterAuthenticatorList) {
                    List<Extension> exts = getFilteredExtensions(request, deregisterAuthenticator.aaid);
                    AuthenticatorManager.instance(requestTask.mActivityProxy).deregisterAuthenticator(
                            deregisterAuthenticator, authnrs, facetId, exts);
                }
                tabulator.endTimer(TAG + ":processDeregister");

                break;
            }

            default:
                throw new UafException(Outcome.PROTOCOL_ERROR);
        }

        // Only Reg and Auth set a response; plain Gson leaves out null fields when it serializes
        // it.
        if (response != null) {
            Gson gson = new Gson();
            return gson.toJsonTree(response);
        }
        return null;
    }

    /**
     * Prepares both extension processing and the authenticator filter chain. Extensions are
     * started only for Reg and Auth outside check-policy mode; otherwise the returned manager is
     * null. The filter chain is built for every request from the optional AuthenticatorFilterChain
     * header extension and stored on the task, where getAuthenticators reads it.
     */
    public ExtensionManager startExtensionProcessing(UafProcessor.UafRequestTask requestTask, Object msgObj) {
        UafMessage msg;
        ExtensionManager em = null;

        try {
            msg = (UafMessage) msgObj;
        } catch (ClassCastException e) {
            throw new UafException(Outcome.PROTOCOL_ERROR);  // Invalid message type received
        }

        if (msg == null) {
            throw new UafException(Outcome.PROTOCOL_ERROR);  // invalid message
        }

        if (!requestTask.mCheckPolicy && msg.getOperationType() != OperationHeader.OperationType.Dereg) {
            List<IExtensionProcessor> extensionProcessorList = ExtensionLoader.getInstance(requestTask.mContext).loadExtensions();
            // Slot 0 of the loaded processors is replaced, so the loader must return at least one
            // entry. The PlayIntegrity processor gets this engine's nonce generator, which reads
            // the response that process stores.
            extensionProcessorList.set(0, new PlayIntegrity(requestTask.mContext, playIntegrityProcessor)); // The first processor is replaced with PlayIntegrity
            em = new ExtensionManager(extensionProcessorList);
            String facetId = getFacetId(requestTask, msg);

            String appId = resolveAppId(msg, facetId);
            String challenge;
            // Dereg is excluded by the condition above, so a non-Reg message here is an Auth
            // request.
            if (msg.getOperationType() == OperationHeader.OperationType.Reg) {
                challenge = ((RegistrationRequest) msg).challenge;
            } else {
                challenge = ((AuthenticationRequest) msg).challenge;
            }
            // Built from the same app ID, challenge, channel bindings and facet ID that process
            // uses for the response's fcParams.
            String finalChallenge = buildFinalChallenge(appId, challenge, requestTask.mChannelBindings, facetId);

            HashMap<IExtensionProcessor.ExtProcParamKey, String> extProcessorParams = new HashMap<>();
            extProcessorParams.put(IExtensionProcessor.ExtProcParamKey.FACET_ID_KEY, facetId);
            extProcessorParams.put(IExtensionProcessor.ExtProcParamKey.FC_PARAMS_KEY, finalChallenge);
            extProcessorParams.put(IExtensionProcessor.ExtProcParamKey.PACKAGE_NAME_KEY, requestTask.mCallerPkgName);
            extProcessorParams.put(IExtensionProcessor.ExtProcParamKey.EXT_OP_TYPE, IExtensionProcessor.ExtensionOpType.protocol.name());

            // The header extensions are passed as they are, and the list may be null.
            em.start(new ExtensionList(msg.header.exts), extProcessorParams, requestTask.mActivityProxy);

            if (msg.header.exts != null) {
                for (final Extension ext : msg.header.exts) {
                    // Any extension with this ID turns on show-when-locked, which
                    // getAuthenticators passes to the filters through filterInParams.
                    if (ext.getId().equals("dorrotro.showWhenLocked")) {
                        requestTask.mShowWhenLocked = true;
                    }
                    Logger.d("UafEngine", String.format("Extension: %s, \"%s\", %s", ext.getId(), ext.getData(), ext.isFailIfUnknown()));
                }
            }

            // An empty list is set to null so that later serialization of the header leaves out
            // "exts".
            if (msg.header.exts != null && msg.header.exts.isEmpty()) {
                msg.header.exts = null;
            }
        }

        // This part also runs for Dereg and check-policy requests, whose filter chain is built the
        // same way.
        ExtensionList lExtList = new ExtensionList(msg.header.exts);
        IExtension ext = lExtList.getExtension("dorrotro.AuthenticatorFilterChain");
        String filterChain = null;
        // filterChain stays null when the extension is absent or has no data, and the factory then
        // receives null.
        if (ext != null) {
            if (ext.getData() != null) {
                filterChain = ext.getData();
            }
            lExtList.removeExtension(ext.getId());
        }

        // The default factory is installed at most once across threads; the class lock keeps two
        // concurrent callers from both setting an instance.
        synchronized (AuthenticatorFilterChainFactory.class) {
            if (AuthenticatorFilterChainFactory.getInstance() == null) {
                AuthenticatorFilterChainFactory.setInstance(new DefaultAuthenticatorFilterChainFactory());
            }
        }
        requestTask.mAuthenticatorFilters = AuthenticatorFilterChainFactory.getInstance().createFilterChain(filterChain);

        return em;
    }

    /**
     * The header appID wins unless it is null or empty; for example an appID of "" with facet ID F
     * resolves to F.
     */
    private String resolveAppId(UafMessage msg, String facetId) {
        String appId = msg.header.appID;
        if (appId == null || appId.length() == 0) {
            appId = facetId;
        }

        return appId;
    }

    /**
     * With no header extensions, an empty list is returned without reading the config. Otherwise
     * the asmFixes config object is looked up by AAID: an entry whose noExtensions is true yields
     * an empty list, and any other case returns the request's own extension list. The asmFixes
     * value must be a JSON object.
     */
    private List<Extension> getFilteredExtensions(UafRequest request, String aaid) {
        List<Extension> exts = request.header.exts;
        if (exts != null && exts.size() != 0) {
            JsonElement specifiedAaid = Mfac.Instance().getConfig()
                    .get(AppSDKConfig.Key.asmFixes).getAsJsonObject()
                    .get(aaid);
            if (specifiedAaid != null && specifiedAaid.getAsJsonObject().get("noExtensions") != null &&
                    specifiedAaid.getAsJsonObject().get("noExtensions").getAsBoolean()) {
                return new ArrayList<>();
            } else {
                return request.header.exts;
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The channel bindings string is parsed as ChannelBinding JSON when present and stays null
     * otherwise. The final challenge string comes from FinalChallengeParams built from the app ID,
     * challenge, facet ID and that binding.
     */
    private String buildFinalChallenge(String appId, String challenge, String channelBindings, String facetId) {
        ChannelBinding channelBinding = null;

        if (channelBindings != null) {
            Gson gson = new Gson();
            channelBinding = gson.fromJson(channelBindings, ChannelBinding.class);
        }

        FinalChallengeParams finalChallengeParams =
                new FinalChallengeParams(appId, challenge,
                        facetId, channelBinding);

        return finalChallengeParams.getFinalChallenge();
    }

    /**
     * Serializes the info with a default Gson and adds a boolean "isAllowed" property for the
     * check-policy report.
     */
    private JsonObject authenticatorInfoToJson(AuthenticatorInfo authenticatorInfo, boolean isAllowed) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson disallowedGson = gsonBuilder.create();
        JsonObject disallowedAuth = disallowedGson.toJsonTree(authenticatorInfo).getAsJsonObject();
        disallowedAuth.addProperty("isAllowed", isAllowed);
        return disallowedAuth;
    }

    /**
     * Collects the AAID of every authenticator and locks them in one call; InterruptedException
     * while waiting becomes SYSTEM_CANCELED.
     */
    private void lockKeys(List<Authenticator> authenticators) {
        try {
            ArrayList<String> authnrs = new ArrayList<>();
            for (Authenticator authnr : authenticators) {
                authnrs.add(authnr.getAuthnrInfo().aaid);
            }
            KeyLock.getInstance().lock(authnrs);
        } catch (InterruptedException e) {
            throw new UafException(Outcome.SYSTEM_CANCELED, "Failed to acquire the keyLock");
        }
    }

    /**
     * Derives the PlayIntegrity nonce from the last response stored by process, preferring
     * authResponse when both are set.
     */
    static class PlayIntegrityProcessor implements PlayIntegrity.INonceGenerator {
        AuthenticationResponse authResponse;
        RegistrationResponse regResponse;

        /**
         * Concatenates the decoded bytes of every assertion, appends the SHA-256 of the UTF-8
         * fcParams, and hashes the whole buffer with SHA-256. The 32-byte digest is encoded as
         * unpadded URL-safe Base64, which gives 43 characters. With no stored response, the digest
         * of an empty buffer is used.
         */
        @Override
        public String generateNonce() {
            String fcParams = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                if (authResponse != null) {
                    for (AuthenticatorSignAssertion assertion : authResponse.assertions) {
                        // Assertions are decoded as unpadded, unwrapped URL-safe Base64, the same
                        // flags used to encode the nonce.
                        byte data[] = Base64.decode(assertion.assertion, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
                        outputStream.write(data);
                    }
                    fcParams = authResponse.fcParams;

                } else if (regResponse != null) {
                    for (AuthenticatorRegistrationAssertion assertion : regResponse.assertions) {
                        byte data[] = Base64.decode(assertion.assertion, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
                        outputStream.write(data);
                    }
                    fcParams = regResponse.fcParams;
                }

                // fcParams is hashed rather than appended raw, so it adds a fixed 32 bytes after
                // the assertion bytes.
                if (fcParams != null) {
                    byte[] fcParamsBytes = fcParams.getBytes(StandardCharsets.UTF_8);
                    byte[] hashedFCParams = MessageDigest.getInstance("SHA256").digest(fcParamsBytes);
                    outputStream.write(hashedFCParams);
                }
                byte[] outputData = outputStream.toByteArray();
                byte[] hashedOutputData = MessageDigest.getInstance("SHA256").digest(outputData);
                String nonce = Base64.encodeToString(hashedOutputData, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);

                return nonce;
            } catch (IOException | NoSuchAlgorithmException e) {
                // The checked exceptions from the stream write and the digest lookup are rethrown
                // unchecked, so a failed nonce surfaces as IllegalStateException.
                throw new IllegalStateException("nonce calculation failed with exception", e);
            }
        }
    }
}
