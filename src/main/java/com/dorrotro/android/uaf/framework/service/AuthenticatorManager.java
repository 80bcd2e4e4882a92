package com.dorrotro.android.uaf.framework.service;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.types.DeregisterAuthenticator;
import com.google.gson.Gson;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.ASMRequest;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.DeregisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.mfac.ASMCommunicationClientRequest;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.JsonObjectAdapter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the authenticators of the ASMs reachable from this client and sends them ASM requests.
 */
public class AuthenticatorManager {

    private static final String TAG = "AuthenticatorManager";

    private static AuthenticatorManager instance;

    private final ASMCommunicationClientProxy asmClient;
    private final AuthnrInfoMgnr authnrInfoMgnr = new AuthnrInfoMgnr();
    private ActivityProxy activityProxy;

    private AuthenticatorManager() {
        Map<String, ICommunicationClient> clients = new LinkedHashMap<>();
        clients.put(ASMCommunicationClientProxy.ASMDestinationType.ASM_LOCAL, new LocalASMCommunicationClient(Mfac.Instance().getContext()));
        clients.put(ASMCommunicationClientProxy.ASMDestinationType.ASM_SERVICE, new UAFServiceASMCommunicationClient());
        asmClient = new ASMCommunicationClientProxy(clients);
    }

    /**
     * Returns the manager, with the activity the ASMs may show their UI on.
     *
     * @param activityProxy caller activity
     * @return the manager
     */
    public static synchronized AuthenticatorManager instance(ActivityProxy activityProxy) {
        if (instance == null) {
            instance = new AuthenticatorManager();
        }
        instance.activityProxy = activityProxy;
        return instance;
    }

    /**
     * Sends an ASM request to the named ASM and waits for its response.
     *
     * @param request ASM request
     * @param asmName ASM, as listed by the communication clients
     * @return ASM response
     */
    public static ASMResponse executeAsmRequest(ASMRequest request, String asmName) {
        AuthenticatorManager manager = instance(instance == null ? null : instance.activityProxy);
        Gson gson = JsonObjectAdapter.GsonBuilder().create();
        String json = gson.toJson(request);
        final String[] result = new String[1];
        manager.asmClient.sendRequest(asmName, json, new ASMCommunicationClientRequest(json, manager.activityProxy),
                new ICommunicationClientResponse() {
                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, "ASM request failed: " + error);
                    }

                    @Override
                    public void onResponse(String address, Object response) {
                        result[0] = (String) response;
                    }

                    @Override
                    public void onRemoveRequest() {
                    }
                });
        if (result[0] == null) {
            throw new AsmException(Outcome.AUTHENTICATOR_DISCONNECTED, "No response from " + asmName);
        }
        return gson.fromJson(result[0], ASMResponse.class);
    }

    /**
     * Lists the authenticators of every ASM.
     *
     * @return authenticators
     */
    public List<Authenticator> getAuthenticators() {
        List<Authenticator> authenticators = new ArrayList<>();
        for (String asmName : asmClient.getServiceModuleList(null)) {
            List<AuthenticatorInfo> infos = authnrInfoMgnr.getAuthenticatorsInfo(asmName);
            if (infos == null) {
                continue;
            }
            for (AuthenticatorInfo info : infos) {
                authenticators.add(new Authenticator(asmName, info));
            }
        }
        return authenticators;
    }

    /**
     * Deregisters a key (or, with an empty keyID, every key of appId) from the authenticators with its AAID.
     *
     * @param deregisterAuthenticator AAID and keyID, empty AAID for every authenticator
     * @param authenticators authenticators
     * @param appId AppID
     * @param exts extensions for the ASM
     */
    public void deregisterAuthenticator(DeregisterAuthenticator deregisterAuthenticator, List<Authenticator> authenticators,
                                        String appId, List<Extension> exts) {
        DeregisterIn deregisterIn = new DeregisterIn();
        deregisterIn.appID = appId;
        deregisterIn.keyID = deregisterAuthenticator.keyID;
        Gson gson = JsonObjectAdapter.GsonBuilder().create();
        for (Authenticator authenticator : authenticators) {
            if (!deregisterAuthenticator.aaid.isEmpty() && !deregisterAuthenticator.aaid.equals(authenticator.getAuthnrInfo().aaid)) {
                continue;
            }
            ASMRequest request = new ASMRequest();
            request.args = gson.toJsonTree(deregisterIn).getAsJsonObject();
            request.exts = exts;
            try {
                authenticator.deregister(request);
            } catch (RuntimeException e) {
                // Deregistration is not reported back: go on with the other authenticators
                Logger.w(TAG, "Deregistration failed for " + authenticator.getAuthnrInfo().aaid, e);
            }
        }
    }
}
