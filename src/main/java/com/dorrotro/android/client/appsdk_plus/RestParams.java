/*
 * Mutable parameter holder for REST calls. Each setter stores one field and returns this, so calls
 * chain, and each getter returns the stored reference unchanged. Any field never set stays null.
 */
package com.dorrotro.android.client.appsdk_plus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestParams {
    private SessionData sessionData;
    private HashMap<String, String> extras;
    private String serverUrl;
    private List<String> sessionKeys;
    private List<String> stateCookie;
    private String tlsCert;
    private Map<String, String> channelBindings;

    /**
     * Returns the stored map itself, so changes made by the caller also change this object's
     * state.
     */
    public Map<String, String> getChannelBindings() {
        return channelBindings;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    public List<String> getSessionKeys() {
        return sessionKeys;
    }

    public List<String> getStateCookie() {
        return stateCookie;
    }

    public String getTlsCert() {
        return tlsCert;
    }

    /**
     * Stores the caller's reference without copying, so later edits to that map show through
     * getChannelBindings.
     */
    public RestParams setChannelBindings(Map<String, String> channelBindings){
        this.channelBindings = channelBindings;
        return this;
    }

    public RestParams setExtras(HashMap<String, String> extras){
        this.extras = extras;
        return this;
    }

    /**
     * For example, new RestParams().setServerUrl(url).setSessionData(data) gives an object whose
     * other five getters return null.
     */
    public RestParams setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public RestParams setSessionData(SessionData sessionData) {
        this.sessionData = sessionData;
        return this;
    }

    public RestParams setSessionKeys(List<String> sessionKeys) {
        this.sessionKeys = sessionKeys;
        return this;
    }

    /**
     * Like the other list setters, this keeps the given list instance, not a copy.
     */
    public RestParams setStateCookie(List<String> stateCookie) {
        this.stateCookie = stateCookie;
        return this;
    }

    public RestParams setTlsCert(String tlsCert){
        this.tlsCert = tlsCert;
        return this;
    }
}
