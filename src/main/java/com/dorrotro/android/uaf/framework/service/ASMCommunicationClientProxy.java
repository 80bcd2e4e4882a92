/*
 * Routes ASM requests to one of several communication clients keyed by destination type, and
 * merges their service-module lists into a single list of type-prefixed entries. The constructor
 * decides once whether non-local clients are consulted. The configured useRemoteASM default is
 * overridden to false when the client order names REMOTE and an intent or AIDL ASM is present.
 * getServiceModuleList rebuilds the alias map that sendRequest reads, so listing must come before
 * sending to SERVICE destinations.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.Context;

import com.garletra.android.framework.service.Mfac;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.dorrotro.android.client.appsdk.commlib.UafAidlCommClient;
import com.dorrotro.android.client.appsdk.commlib.UafIntentCommClient;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.AppSDKConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ASMCommunicationClientProxy implements ICommunicationClient {

    /**
     * These strings serve both as keys of the clients map and as the prefixes before "/" in listed
     * entries.
     */
    public interface ASMDestinationType {
        String ASM_INTENT ="INTENT";
        String ASM_SERVICE = "SERVICE";
        String ASM_LOCAL = "LOCAL";
    }

    private final Map<String, ICommunicationClient> clients;
    private final Map<String, String> serviceAliases = new HashMap<>();
    /**
     * When false, getServiceModuleList consults only the LOCAL client.
     */
    private boolean useRemoteAsm;

    public ASMCommunicationClientProxy(Map<String, ICommunicationClient> clients) {
        this.clients = clients;
        // use AppSDKConfig.Key.useRemoteASM as default value
        useRemoteAsm = Mfac.Instance().getConfig().get(AppSDKConfig.Key.useRemoteASM).getAsBoolean();
        // if the client order includes the remote client, useRemoteASM becomes false
        // when an intent or aidl ASM is available
        JsonArray clientOrder = Mfac.Instance().getConfig().get(AppSDKConfig.Key.clientOrder).getAsJsonArray();
        // Only the first REMOTE element matters, since the loop breaks after checking it; an order
        // without REMOTE keeps the configured default.
        for (JsonElement element : clientOrder) {
            if (!element.getAsString().equalsIgnoreCase("REMOTE")) continue;
            Context context = Mfac.Instance().getContext();
            String[] intentServiceList = new UafIntentCommClient(context, null).getServiceModuleList(null);
            String[] aidlServiceList = new UafAidlCommClient(context).getServiceModuleList(null);
            if (intentServiceList.length > 0 || aidlServiceList.length > 0) {
                useRemoteAsm = false;
            }
            break;
        }
    }

    @Override
    public String[] getServiceModuleList(String role) {
        // The role argument is not used; every client is asked for its ASM entries.
        ArrayList<String> result = new ArrayList<>();

        serviceAliases.clear();
        String[] intentEntries = null;
        String[] serviceEntries = null;

        for (Map.Entry<String, ICommunicationClient> clientEntry : clients.entrySet()) {
            String key = clientEntry.getKey();
            ICommunicationClient client = clientEntry.getValue();
            // Keys other than LOCAL are skipped unless remote ASMs are enabled.
            if (!key.equals("LOCAL") && !useRemoteAsm) continue;
            String[] entries = client.getServiceModuleList("ASM");
            if (entries == null || entries.length == 0) continue;

            switch(key) {
                case ASMDestinationType.ASM_INTENT:
                    intentEntries = entries;
                    for (String entry : entries) {
                        result.add(ASMDestinationType.ASM_INTENT + "/" + entry);
                    }
                    break;
                case ASMDestinationType.ASM_SERVICE:
                    // Service entries are held back until all clients have been read, because they
                    // are filtered against the intent entries.
                    serviceEntries = entries;
                    break;
                case ASMDestinationType.ASM_LOCAL:
                    for (String entry : entries) {
                        result.add(ASMDestinationType.ASM_LOCAL + "/" + entry);
                    }
                    break;
                default:
                    break;
            }
        }

        // An alias is the text before the first comma. For intent entry "a1,x" and service entries
        // "a1,y" and "b2,z", only "SERVICE/a1,y" is added, and a1 maps to "a1,x". A service entry
        // is added once for each intent entry that shares its alias, and the map keeps the last
        // match.
        if (intentEntries != null && serviceEntries != null) {
            // list a service entry only when an intent entry with the same alias exists
            for (String intentEntry : intentEntries) {
                String intentEntryAlias = intentEntry.split(",")[0];
                for (String serviceEntry : serviceEntries) {
                    String serviceEntryAlias = serviceEntry.split(",")[0];
                    if (intentEntryAlias.equals(serviceEntryAlias)) {
                        serviceAliases.put(serviceEntryAlias, intentEntry);
                        result.add(ASMDestinationType.ASM_SERVICE + "/" + serviceEntry);
                    }
                }
            }
        }

        return result.toArray(new String[0]);
    }

    @Override
    public long sendRequest(String destination, String data, Object dataContext, ICommunicationClientResponse responseCallback) {
        // Expects "TYPE/entry" as produced by getServiceModuleList; the text between the first "/"
        // and any second one is the target.
        String[] destination_parts = destination.split("/");
        String typeDestination = destination_parts[0];
        String actualDestination = destination_parts[1];
        // route the aidl service destination through its matching intent entry
        if (typeDestination.equals(ASMCommunicationClientProxy.ASMDestinationType.ASM_SERVICE)) {
            // GetInfo and Dereg requests stay on the SERVICE client. Any other request to a
            // SERVICE entry is sent through the INTENT client, using the full intent entry
            // recorded for the same alias.
            if (!data.contains("GetInfo") && !data.contains("Dereg")) {
                actualDestination = actualDestination.split(",")[0];
                actualDestination = serviceAliases.get(actualDestination);
                typeDestination = ASMDestinationType.ASM_INTENT;
            }
        }

        // Returns whatever request id the chosen client returns.
        return clients.get(typeDestination).sendRequest(actualDestination, data, dataContext, responseCallback);
    }

    @Override
    public void postRequest(String serviceModuleDescription, String content, Object context) {

    }

    @Override
    public void waitForResponse(long requestId) {

    }

    @Override
    public void removeRequest(long requestId) {

    }
}
