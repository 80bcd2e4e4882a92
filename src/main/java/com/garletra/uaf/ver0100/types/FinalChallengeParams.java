package com.garletra.uaf.ver0100.types;

import android.util.Base64;

import com.dorrotro.android.client.utils.Charsets;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * <b>FinalChallengeParams</b>
 * <p>The parameters the authenticator signs over: AppID, server challenge, facet ID and channel binding.</p>
 */
public class FinalChallengeParams {

    @Expose
    public final String appID;

    @Expose
    public final String challenge;

    @Expose
    public final String facetID;

    @Expose
    public final ChannelBinding channelBinding;

    public FinalChallengeParams(String appID, String challenge, String facetID, ChannelBinding channelBinding) {
        this.appID = appID;
        this.challenge = challenge;
        this.facetID = facetID;
        this.channelBinding = channelBinding != null ? channelBinding : new ChannelBinding();
    }

    /**
     * Returns the serialized parameters (the fcParams of the response).
     *
     * @return base64url of the JSON of these parameters
     */
    public String getFinalChallenge() {
        String json = new Gson().toJson(this);
        return new String(Base64.encode(json.getBytes(Charsets.utf8Charset),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), Charsets.utf8Charset);
    }
}
