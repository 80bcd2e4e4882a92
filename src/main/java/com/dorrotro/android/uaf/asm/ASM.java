/*
 * Routes JSON ASM requests to a list of authenticator cores and returns JSON responses. process
 * parses the request with a strict Gson and hands it to handleRequest; any runtime failure becomes
 * a response carrying an outcome and exception extensions. GetInfo lists the authenticators,
 * stamping each with its list position as authenticatorIndex, and records each aaid in a parallel
 * list. Later requests pick the authenticator by that index and use the recorded aaid only in the
 * log line. Authenticators must be added with addAuthenticator before requests can reach them.
 */
package com.dorrotro.android.uaf.asm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.IUafAsmApi;
import com.dorrotro.android.client.asm.api.uaf.json.ASMRequest;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateIn;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.DeregisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.GetInfoOut;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterIn;
import com.dorrotro.android.client.asm.core.uaf.AuthenticatorCore;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ConformanceTest;
import com.dorrotro.android.client.utils.ExceptionEncoder;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.StrictTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ASM implements IUafAsmApi {

    private final static String TAG = "ASM";

    private final Context context;

    private final List<AuthenticatorCore> authenticators = new ArrayList<>();

    private final Gson gson = StrictTypeAdapter.GsonBuilder().create();

    /**
     * Kept parallel to authenticators by position and rebuilt on every GetInfo; it stays empty
     * until the first GetInfo.
     */
    private final List<String> aaids = new ArrayList<>();

    public ASM(final Context context) {
        // Only the application context is held, so no shorter-lived context such as an activity is
        // kept alive.
        this.context = context.getApplicationContext();
        ConformanceTest.init(context);
    }

    private ASMResponse handleRequest(final ASMRequest asmRequest, final ActivityProxy activityProxy, final String facetId) {

        if (asmRequest.requestType == ASMRequest.RequestType.GetInfo) {

            Logger.d(TAG, String.format("%s. %s",
                    context.getApplicationContext().getPackageName(),
                    asmRequest.requestType));

            GetInfoOut getInfoOut = new GetInfoOut();
            ASMResponse response = new ASMResponse();
            // Rebuilt from scratch so that each entry's position matches the index handed out in
            // this response.
            aaids.clear();

            for (int i = 0; i < authenticators.size(); i++) {
                try {
                    final AuthenticatorInfo authenticatorInfo = authenticators.get(i).getInfo().shallowCopy();
                    // The index is written on the object returned by shallowCopy rather than on
                    // the result of getInfo.
                    authenticatorInfo.authenticatorIndex = (short) i;
                    getInfoOut.Authenticators.add(authenticatorInfo);
                    aaids.add(authenticatorInfo.aaid);
                } catch (AsmException asmException) {
                    // A disconnected authenticator is left out of the response but still takes a
                    // slot in aaids, so positions stay aligned. For example, with three
                    // authenticators and the second disconnected, the response lists indices 0 and
                    // 2, and aaids is [aaid0, "", aaid2]. Any other AsmException aborts the whole
                    // GetInfo, and process reports it.
                    if (asmException.error().equals(Outcome.AUTHENTICATOR_DISCONNECTED)) {
                        Logger.w(TAG, "Authenticator is disconnected, skip adding into the list", asmException);
                        aaids.add("");
                    } else {
                        throw asmException;
                    }
                }
            }

            response.responseData = (JsonObject) gson.toJsonTree(getInfoOut);
            response.setOutcome(Outcome.SUCCESS);
            return response;
        }

        // The index is not range-checked here; an out-of-range value raises
        // IndexOutOfBoundsException, which process reports as FAILURE.
        final AuthenticatorCore authenticator = authenticators.get(asmRequest.authenticatorIndex);

        // A missing version is rejected with NOT_SUPPORTED before any command runs.
        if (asmRequest.asmVersion == null || (!authenticator.hasAsmVersion(asmRequest.asmVersion))) {
            throw new AsmException(Outcome.NOT_SUPPORTED, String.format("ASM Version %s is not supported.", asmRequest.asmVersion));
        }

        // Falls back to an empty string when no GetInfo has run yet.
        final String aaid = (!aaids.isEmpty()) ? aaids.get(asmRequest.authenticatorIndex) : "";

        Logger.d(TAG, String.format("%s/%s:%s. %s",
                context.getApplicationContext().getPackageName(),
                asmRequest.authenticatorIndex,
                aaid,
                asmRequest.requestType));

        // GetRegistrations and OpenSettings never read args, and only Register, Authenticate and
        // OpenSettings receive the activity proxy.
        switch (asmRequest.requestType) {
            case Register:
                return authenticator.register(gson.fromJson(asmRequest.args, RegisterIn.class), asmRequest.exts, activityProxy, facetId);
            case Authenticate:
                return authenticator.authenticate(gson.fromJson(asmRequest.args, AuthenticateIn.class), asmRequest.exts, activityProxy, facetId);
            case Deregister:
                return authenticator.deregister(gson.fromJson(asmRequest.args, DeregisterIn.class), asmRequest.exts, facetId);
            case GetRegistrations:
                return authenticator.getRegistrations(facetId);
            case OpenSettings:
                return authenticator.openSettings(activityProxy);
            default:
                throw new AsmException(Outcome.FAILURE, "Unknown command");
        }
    }

    public void addAuthenticator(final AuthenticatorCore authenticator) {
        authenticators.add(authenticator);
    }

    @Override
    public String process(final String asmRequestJson, final ActivityProxy activityProxy, final String facetId) {

        ASMResponse asmResponse = new ASMResponse();

        try {
            final ASMRequest asmRequest = gson.fromJson(asmRequestJson, ASMRequest.class);
            asmResponse = handleRequest(asmRequest, activityProxy, facetId);
        } catch (RuntimeException runException) {
            Logger.e(TAG, "Failure while processing ASM request", runException);
            // FAILURE is the default outcome; an AsmException replaces it with its own error code.
            asmResponse.setOutcome(Outcome.FAILURE);

            if (runException instanceof AsmException) {
                asmResponse.setOutcome(((AsmException) runException).error());
            }

            if (asmResponse.exts == null) {
                asmResponse.exts = new ArrayList<>();
            }

            if (runException instanceof AsmException && ((AsmException) runException).getExtensions() != null) {
                asmResponse.exts.addAll(((AsmException) runException).getExtensions());
            }

            // The encoded exception is always appended last, after any extensions the AsmException
            // carried.
            asmResponse.exts.add(ExceptionEncoder.createExceptionExtension(runException));
        }

        // An empty extension list is turned into null, so a response never carries an empty exts
        // list.
        if (asmResponse.exts != null && asmResponse.exts.isEmpty()) {
            asmResponse.exts = null;
        }

        return gson.toJson(asmResponse);
    }

}
