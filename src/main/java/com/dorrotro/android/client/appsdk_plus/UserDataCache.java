/*
 * Caches per-user authenticator data (FIDO2 credential handles with their attachment, UAF key ids,
 * second device id, push handle and quick-auth entries) in memory and persists each user's record
 * as Gson JSON in SharedPreferences. The one instance comes from getInstance. As an operation
 * listener, onComplete rebuilds or edits a user's record after list, authenticate, register and
 * delete operations, then stores any quick-auth data the operation returned. Reads go through
 * getUserData, which loads lazily and falls back to parseUserData for records in the older layout.
 * Every write goes through setUserData, which updates the map and preferences together.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;
import com.dorrotro.android.client.appsdk.jsonapi.QuickData;
import com.dorrotro.android.client.utils.Charsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataCache implements IOperationResultListener {
    public enum AuthenticatorAttachment {
        CROSS_PLATFORM,
        PLATFORM,
        UNKNOWN;

        /**
         * Lowercase form of the constant, for example CROSS_PLATFORM becomes "cross_platform";
         * this string, not the enum, is what credentials store.
         */
        public final String name = this.name().toLowerCase();

        /**
         * Only CROSS_PLATFORM and PLATFORM are matched, so null or any other string, such as
         * "hybrid", yields "unknown".
         */
        static String fromName(String name) {
            for (AuthenticatorAttachment aa : Arrays.asList(CROSS_PLATFORM, PLATFORM)) {
                if (aa.name.equals(name)) {
                    return aa.name;
                }
            }
            return UNKNOWN.name;
        }
    }

    public static class Fido2Credential {
        public final String handle;
        public final String authenticatorAttachment; // one of AuthenticatorAttachment.name

        Fido2Credential(String handle, String authenticatorAttachment) {
            this.handle = handle;
            this.authenticatorAttachment = authenticatorAttachment;
        }
    }

    /**
     * Gson serializes this class as the stored record, so its field names are the JSON keys
     * persisted in preferences.
     */
    public static class UserData {
        public ArrayList<Fido2Credential> fido2CredentialIds = new ArrayList<>();
        public HashSet<String> uafKeyIds = new HashSet<>();
        public String secondDeviceId;
        public String pushHandle;
        public JsonObject quickAuth;
    }

    /**
     * Keyed by the full preference key from prefKey, not by the raw username.
     */
    private final HashMap<String, UserData> userDataMap;

    private final SharedPreferences preferences;
    private final String            deviceId;
    private static UserDataCache    instance;

    private static final String NNL_USERDATA = "nnl.userDataCache";

    private UserDataCache(Context context) {
        userDataMap = new HashMap<>();
        preferences = context.getSharedPreferences(NNL_USERDATA, Context.MODE_PRIVATE);
        // Compared with each registration's "id" during LIST_REG so only authenticators on this
        // device are cached.
        deviceId = new DeviceIDUtil(context).getDeviceId();
    }

    /**
     * Decodes a URL-safe Base64 handle into a JSON array and returns its third element as the key
     * id, or null unless the array has exactly three elements.
     */
    private String extractKeyId(String quickData) {
        String json = new String(Base64.decode(quickData.getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset);
        JsonArray array = new Gson().fromJson(json, JsonArray.class);
        if (array == null || array.size() != 3) return null;
        return array.get(2).getAsString();
    }

    private String prefKey(String username) {
        // For example, "alice" maps to "nnl.userDataCache.alice"; a null or empty username falls
        // back to AppSDKPlus.getActiveUser().
        return String.format("%s.%s", NNL_USERDATA, (username == null || username.isEmpty()) ? AppSDKPlus.getActiveUser() : username);
    }

    // fallback parser for stored data that does not match the current UserData layout
    private UserData parseUserData(String data) {
        // In this layout "secondDevice" is the key for what the current class stores as
        // secondDeviceId.
        JsonObject jsonData = JsonParser.parseString(data).getAsJsonObject();

        final UserData ud = new UserData();
        for (JsonElement e: jsonData.getAsJsonArray("fido2CredentialIds")) {
            // the stored data has no authenticatorAttachment value, so "unknown" is used here
            ud.fido2CredentialIds.add(new Fido2Credential(e.getAsString(), AuthenticatorAttachment.UNKNOWN.name));
        }

        for (JsonElement e: jsonData.getAsJsonArray("uafKeyIds")) {
            ud.uafKeyIds.add(e.getAsString());
        }

        if (jsonData.get("secondDevice") != null) {
            ud.secondDeviceId = jsonData.get("secondDevice").getAsString();
        }

        if (jsonData.get("pushHandle") != null) {
            ud.pushHandle = jsonData.get("pushHandle").getAsString();
        }

        if (jsonData.get("quickAuth") != null) {
            ud.quickAuth = jsonData.get("quickAuth").getAsJsonObject();
        }

        return ud;
    }

    public String getQuickAuthData(String username, String name) {
        // Reads straight from preferences rather than the in-memory map; a null name looks up the
        // "data" entry, the same default onComplete writes to.
        String objStr = preferences.getString(prefKey(username), null);
        if (objStr == null) return null;

        UserData data;
        try {
            data = new Gson().fromJson(objStr, UserData.class);
        } catch (JsonSyntaxException e) {
            data = parseUserData(objStr);
        }

        JsonObject quickAuth = data.quickAuth;
        return (quickAuth != null && quickAuth.has(name == null ? "data" : name)) ? quickAuth.get(name == null ? "data" : name).getAsString() : null;
    }

    public UserData getUserData(String username) {
        username = prefKey(username);
        // The first call per user loads and caches the record; a user with nothing stored gets an
        // empty UserData that is saved only once setUserData is called. The cached object itself
        // is returned, so callers' edits change the cache but are persisted only through
        // setUserData.
        if (!userDataMap.containsKey(username)) {
            String objStr = preferences.getString(username, null);
            UserData data;
            if (objStr == null) {
                data = new UserData();
            } else {
                try {
                    data = new Gson().fromJson(objStr, UserData.class);
                } catch (JsonSyntaxException e) {
                    data = parseUserData(objStr);
                }

            }
            userDataMap.put(username, data);
        }
        return userDataMap.get(username);
    }

    @Override
    public void onFailure(OperationResultListener.ListenerOperationType operation, RuntimeException e, HashMap<String, String> params) {
    }

    @Override
    public void onComplete(OperationResultListener.ListenerOperationType operation, IOperationResultListener.OperationData data,
                           HashMap<String, String> params) {
        // The switch edits the user's record for each operation type; after it, the quick-auth
        // step below runs for every type, including DELETE_REG, which sets data.quickData.
        switch (operation) {
            case LIST_REG: {
                String username = data.username;
                if (data.registrations == null) {
                    break;
                }

                UserData user = getUserData(username);
                String protocolFamily = data.protocolFamily;
                // For FIDO2 the list is rebuilt from the server list: only this device's
                // registrations are kept, known handles keep their cached attachment, new ones get
                // "unknown", and cached handles missing from the list are dropped.
                if (protocolFamily != null && protocolFamily.equals(ProtocolType.FIDO2.protocolName())) {
                    ArrayList<Fido2Credential> cache = new ArrayList<>();
                    for (int i = 0; i < data.registrations.length(); i++) {
                        try {
                            JSONObject regObj = (JSONObject) data.registrations.get(i);
                            boolean isLocalAuth;
                            try {
                                isLocalAuth = deviceId.equals(regObj.getString("id"));
                            } catch (JSONException e1) {
                                // Any registration missing a field aborts the whole update with
                                // AppSDKException before setUserData, so nothing is persisted.
                                throw new AppSDKException(ResultType.FAILURE, "Failed to cache user authenticators data", e1);
                            }

                            if (isLocalAuth) {
                                boolean found = false;
                                for (Fido2Credential c : user.fido2CredentialIds) {
                                    if (c.handle.equals(regObj.getString("handle"))) {
                                        cache.add(c);
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    cache.add(new Fido2Credential(regObj.getString("handle"), AuthenticatorAttachment.UNKNOWN.name));
                                }
                            }
                        } catch (JSONException e) {
                            throw new AppSDKException(ResultType.FAILURE, "Failed to cache user authenticators data");
                        }
                    }
                    // Assigned only after the loop, so an aborted loop leaves the cached list as
                    // it was.
                    user.fido2CredentialIds = cache;
                } else {
                    // For UAF the key-id set is replaced by the handles of this device's
                    // registrations.
                    user.uafKeyIds = new HashSet<>();
                    for (int i = 0; i < data.registrations.length(); i++) {
                        try {
                            JSONObject regObj = (JSONObject) data.registrations.get(i);
                            boolean isLocalAuth;
                            try {
                                isLocalAuth = deviceId.equals(regObj.getString("id"));
                            } catch (JSONException e1) {
                                throw new AppSDKException(ResultType.FAILURE, "Failed to cache user authenticators data", e1);
                            }

                            if (isLocalAuth) {
                                user.uafKeyIds.add(regObj.getString("handle"));
                            }
                        } catch (JSONException e) {
                            throw new AppSDKException(ResultType.FAILURE, "Failed to cache user authenticators data");
                        }
                    }
                }

                setUserData(username, user);
                break;
            }
            case AUTH: {
                String username = data.username;
                if (data.additionalInfo != null) {
                    if (data.protocolFamily != null && data.protocolFamily.equals(ProtocolType.FIDO2.protocolName())) {
                        UserData userData = getUserData(username);

                        // Each authenticated handle is removed and added again with the attachment
                        // reported for this authentication, so its attachment is updated and it
                        // moves to the end of the list.
                        JsonArray authenticatorsResult = data.additionalInfo.getAsJsonArray("authenticatorsResult");
                        if (authenticatorsResult != null) {
                            for (JsonElement e : authenticatorsResult) {
                                String handle = e.getAsJsonObject().get("handle").getAsString();
                                for (Fido2Credential c : userData.fido2CredentialIds) {
                                    if (c.handle.equals(handle)) {
                                        userData.fido2CredentialIds.remove(c);
                                        // Breaking right after the remove stops the for-each loop
                                        // before it can throw ConcurrentModificationException.
                                        break;
                                    }
                                }

                                userData.fido2CredentialIds.add(new Fido2Credential(handle, AuthenticatorAttachment.fromName(data.authenticatorAttachment)));
                            }
                        }
                        // Saved whenever the protocol is FIDO2, even when no authenticatorsResult
                        // came back.
                        setUserData(username, userData);
                    }
                }
                break;
            }
            case REG: {
                String username = data.username;
                if (data.additionalInfo == null) {
                    break;
                }

                UserData user = getUserData(username);
                JsonArray authenticatorsResult = data.additionalInfo.getAsJsonArray("authenticatorsResult");
                if (authenticatorsResult != null) {
                    // New handles are appended to the FIDO2 list or added to the UAF set according
                    // to the operation's protocol family.
                    for (JsonElement e : authenticatorsResult) {
                        String protocolFamily = data.protocolFamily;
                        if (protocolFamily != null && protocolFamily.equals(ProtocolType.FIDO2.protocolName())) {
                            user.fido2CredentialIds.add(new Fido2Credential(e.getAsJsonObject().get("handle").getAsString(),
                                    AuthenticatorAttachment.fromName(data.authenticatorAttachment)));
                        } else {
                            user.uafKeyIds.add(e.getAsJsonObject().get("handle").getAsString());
                        }
                    }
                }
                // The server's "secondDevice" value is stored as secondDeviceId, matching the
                // older layout's key.
                if (data.additionalInfo.get("secondDevice") != null) {
                    user.secondDeviceId = data.additionalInfo.get("secondDevice").getAsString();
                }
                if (data.additionalInfo.get("pushHandle") != null) {
                    user.pushHandle = data.additionalInfo.get("pushHandle").getAsString();
                }
                setUserData(username, user);
                break;
            }
            case DELETE_REG: {
                String username = data.username;
                UserData user = getUserData(username);
                String keyId = null;
                // Three cases: a handle removes that credential from both collections and takes
                // its key id from the handle; quickData alone only supplies a key id; neither
                // clears all credentials, and with keyId still null the whole quickAuth object is
                // dropped below.
                if (data.handle != null && !data.handle.isEmpty()) {
                    // The iterator removes every FIDO2 entry with this handle, not just the first.
                    for (Iterator<Fido2Credential> it = user.fido2CredentialIds.iterator(); it.hasNext(); ) {
                        if (it.next().handle.equals(data.handle)) {
                            it.remove();
                        }
                    }
                    user.uafKeyIds.remove(data.handle);
                    keyId = extractKeyId(data.handle);
                } else if (data.quickData != null) {
                    QuickData qd = new Gson().fromJson(data.quickData, QuickData.class);
                    keyId = qd.keyID;
                } else {
                    user.fido2CredentialIds.clear();
                    user.uafKeyIds.clear();
                }
                if (user.quickAuth != null) {
                    if (keyId != null) {
                        // Removes the first quick-auth entry whose stored QuickData has this key
                        // id; the break stops iteration right after the entry set is changed.
                        for (Map.Entry<String, JsonElement> q : user.quickAuth.entrySet()) {
                            QuickData qd = new Gson().fromJson(q.getValue().getAsString(), QuickData.class);
                            if (keyId.equals(qd.keyID)) {
                                user.quickAuth.remove(q.getKey());
                                break;
                            }
                        }
                    } else {
                        user.quickAuth = null;
                    }
                }
                // Exposes the remaining quick-auth JSON, or null when none is left, through data;
                // a null value makes the step after the switch skip storing.
                data.quickData = Objects.toString(user.quickAuth, null);
                setUserData(username, user);
                break;
            }
            default:
                break;
        }

        String quickData = data.quickData;
        if (quickData != null) {
            String username = data.username;
            // The entry name comes from the operation params and defaults to "data", the same key
            // getQuickAuthData reads when given a null name.
            String quickAuthDataKeyName = params.get("quickAuthDataKeyName");
            JsonObject additionalInfo = data.additionalInfo;
            QuickData qd = QuickData.fromJson(quickData);
            if (qd != null && qd.isNotEmpty()) {
                UserData user = getUserData(username);
                if (user.quickAuth == null) {
                    user.quickAuth = new JsonObject();
                }

                // When the quick data has neither aaid nor keyID, keyID is filled from the first
                // authenticator handle so a later DELETE_REG can match and remove this entry by
                // key id.
                if (qd.aaid == null && qd.keyID == null) {
                    if (additionalInfo != null && additionalInfo.has("authenticatorsResult")
                            && additionalInfo.get("authenticatorsResult").getAsJsonArray().size() > 0) {

                        qd.keyID = extractKeyId(additionalInfo.get("authenticatorsResult")
                                .getAsJsonArray().get(0).getAsJsonObject().get("handle").getAsString());
                        quickData = qd.toJson();
                    }
                }

                user.quickAuth.addProperty(quickAuthDataKeyName == null ? "data" : quickAuthDataKeyName, quickData);
                setUserData(username, user);
            }
        }
    }

    /**
     * A null record removes the user from both the map and preferences; apply writes preferences
     * asynchronously, while the map changes at once.
     */
    public void setUserData(String username, UserData userData) {
        username = prefKey(username);
        if (userData != null) {
             userDataMap.put(username, userData);
             preferences.edit().putString(username, new Gson().toJson(userData)).apply();
        } else {
            userDataMap.remove(username);
            preferences.edit().remove(username).apply();
        }
    }

    /**
     * Lazily creates the one instance under the class lock; the context matters only on the first
     * call and later calls return the same instance whatever context they pass.
     */
    public static synchronized UserDataCache getInstance(Context mContext) {
        if (instance == null) {
            instance = new UserDataCache(mContext);
        }
        return instance;
    }
}
