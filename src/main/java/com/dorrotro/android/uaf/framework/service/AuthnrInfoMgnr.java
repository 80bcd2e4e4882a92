package com.dorrotro.android.uaf.framework.service;

import com.google.gson.Gson;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.ASMRequest;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.GetInfoOut;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.JsonObjectAdapter;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthnrInfoMgnr {

    private static final String TAG = "AuthnrInfoMgnr";
    private final Map<String, ArrayList<AuthenticatorInfo>> authenticatorInfoCache = new ConcurrentHashMap<String, ArrayList<AuthenticatorInfo>>();
    // time for initiating a re-query of authenticator info from the ASM
    private static final long AUTHNR_LIST_REFRESH_MILLIS = 2000;
    private long lastRefreshTime = System.currentTimeMillis();

    /**
     * queries the ASM for the AuthenticatorsInfo of a given username
     * and stores a non-empty result in the cache.
     *
     * @param username username
     */
    private void loadAuthenticatorsInfo(final String username) {

        ASMRequest getInfoReq = new ASMRequest();
        getInfoReq.requestType = ASMRequest.RequestType.GetInfo;
        getInfoReq.asmVersion = new Version((short) 1, (short) 0);

        ASMResponse resp = AuthenticatorManager.executeAsmRequest(getInfoReq, username);

        Gson gson = JsonObjectAdapter.GsonBuilder().create();
        GetInfoOut info = gson.fromJson(resp.responseData, GetInfoOut.class);

        final ArrayList<AuthenticatorInfo> authenticators = (ArrayList<AuthenticatorInfo>) info.Authenticators;
        if (null != authenticators && authenticators.size() > 0){
            authenticatorInfoCache.put(username,authenticators);
        }
        else{
            Logger.e(TAG, "getAuthenticatorsInfo failed to getInfo ");
        }
    }

    /**
     * will determine, based on the multi-stage algorithm, which AuthenticatorsInfo to return.
     * <p/>
     * algorithm for authenticator caching:
     * <p/>
     * 1. cache was initialized already, and timeout was not reached: take a fast shortcut and take from cache
     * 2. time-based re-query of the ASM for all users.
     * 3. cache had nothing: query the ASM
     *
     * @param username username
     * @return authenticators info
     */
    public ArrayList<AuthenticatorInfo> getAuthenticatorsInfo(final String username) {
        try {

            if (authenticatorInfoCache.containsKey(username)) {
                if (System.currentTimeMillis() - lastRefreshTime < AUTHNR_LIST_REFRESH_MILLIS) {
                    // Take it from the cache and return
                    return authenticatorInfoCache.get(username);
                }
            }
            // time-based re-query of the ASM for all users.
            if (System.currentTimeMillis() - lastRefreshTime >= AUTHNR_LIST_REFRESH_MILLIS) {

                for (final String user : authenticatorInfoCache.keySet()) {
                    loadAuthenticatorsInfo(user);
                }
                lastRefreshTime = System.currentTimeMillis();
            }
            if (!authenticatorInfoCache.containsKey(username)) {
                // Load it from the ASM
                loadAuthenticatorsInfo(username);
            }
        } catch (AsmException e) {
            Logger.w(TAG, "getAuthenticatorsInfo failed", e);
        }
        return authenticatorInfoCache.get(username);
    }

}
