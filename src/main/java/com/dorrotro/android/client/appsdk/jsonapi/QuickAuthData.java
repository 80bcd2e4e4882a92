package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;

/**
 * Quick authentication parameters from the server, and the challenge the SDK derives from them
 */
public class QuickAuthData {
    @Expose
    public String saltSuffix;
    @Expose
    public Integer keyLength;
    @Expose
    public Algorithm algorithm;
    @Expose
    public String challenge;
    @Expose
    public String clientTime;

    public static class Algorithm {
        @Expose
        public Integer minIterations;
        @Expose
        public String iterations;
    }

    /**
     * @return true if quick authentication data is present (server parameters or a derived challenge)
     */
    public boolean isNotEmpty() {
        return algorithm != null && (saltSuffix != null || challenge != null);
    }
}
