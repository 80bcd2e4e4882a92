package com.dorrotro.android.uaf.framework.service;

import com.dorrotro.android.client.asm.api.uaf.json.ASMRequest;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One authenticator of an ASM, as seen by the UAF client.
 *
 * @see AuthenticatorManager
 */
public class Authenticator {

    private static final String TAG = "Authenticator";

    private final String asmName;
    private final AuthenticatorInfo authnrInfo;
    private List<String> keyIDs = new ArrayList<>();

    public Authenticator(String asmName, AuthenticatorInfo authnrInfo) {
        this.asmName = asmName;
        this.authnrInfo = authnrInfo;
    }

    public AuthenticatorInfo getAuthnrInfo() {
        return authnrInfo;
    }

    public List<String> getKeyIDs() {
        return keyIDs;
    }

    public void setKeyIDs(List<String> keyIDs) {
        this.keyIDs = keyIDs != null ? keyIDs : new ArrayList<>();
    }

    /**
     * Returns the first attestation type the authenticator supports.
     *
     * @return attestation type
     */
    public short getAttestationType() {
        if (authnrInfo.attestationTypes == null || authnrInfo.attestationTypes.isEmpty()) {
            throw new UafException(Outcome.ATTESTATION_NOT_SUPPORTED, "No attestation type");
        }
        return authnrInfo.attestationTypes.get(0);
    }

    /**
     * Asks the ASM for the registrations of this authenticator and keeps the key IDs registered for appId.
     *
     * @param appId AppID
     * @return true if at least one key is registered for appId
     */
    public boolean isRegistered(String appId) {
        keyIDs = registeredKeyIDs(appId);
        return !keyIDs.isEmpty();
    }

    /**
     * Asks the ASM for the key IDs of all registrations of this authenticator, whatever their AppID
     * (to match the key IDs that a policy disallows).
     *
     * @return key IDs
     */
    public List<String> getRegisteredKeyIDs() {
        return registeredKeyIDs(null);
    }

    // The key IDs registered for appId, or for any AppID if appId is null
    private List<String> registeredKeyIDs(String appId) {
        ASMRequest request = new ASMRequest();
        request.requestType = ASMRequest.RequestType.GetRegistrations;
        ASMResponse response;
        try {
            response = send(request);
        } catch (UafException e) {
            Logger.w(TAG, "GetRegistrations failed for " + authnrInfo.aaid, e);
            return new ArrayList<>();
        }

        List<String> registered = new ArrayList<>();
        JsonArray appRegs = response.responseData == null ? null : response.responseData.getAsJsonArray("appRegs");
        if (appRegs != null) {
            for (JsonElement appReg : appRegs) {
                JsonObject reg = appReg.getAsJsonObject();
                if (reg.has("appID") && (appId == null || appId.equals(reg.get("appID").getAsString())) && reg.has("keyIDs")) {
                    for (JsonElement keyID : reg.getAsJsonArray("keyIDs")) {
                        registered.add(keyID.getAsString());
                    }
                }
            }
        }
        return registered;
    }

    public ASMResponse register(ASMRequest request) {
        request.requestType = ASMRequest.RequestType.Register;
        return send(request);
    }

    public ASMResponse authenticate(ASMRequest request) {
        request.requestType = ASMRequest.RequestType.Authenticate;
        return send(request);
    }

    public ASMResponse deregister(ASMRequest request) {
        request.requestType = ASMRequest.RequestType.Deregister;
        return send(request);
    }

    private ASMResponse send(ASMRequest request) {
        request.asmVersion = new Version((short) 1, (short) 0);
        request.authenticatorIndex = authnrInfo.authenticatorIndex;
        ASMResponse response = AuthenticatorManager.executeAsmRequest(request, asmName);
        Outcome outcome = Outcome.fromAsmStatusCode(response.statusCode);
        if (outcome != Outcome.SUCCESS) {
            throw new UafException(outcome, response.exts);
        }
        return response;
    }
}
