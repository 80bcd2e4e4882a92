package com.dorrotro.android.uaf.asmcore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database of one authenticator (AAID) of the ASM: its registrations, the authenticator data (AK config),
 * the anti-hammering state and additional key/value pairs. Kept in SharedPreferences.
 */
public class AuthenticatorDatabase {
    private static final String KEY_REGISTRATIONS = "registrations";
    private static final String KEY_AK_CONFIG = "akConfig";
    private static final String KEY_AH_ATTEMPTS = "antiHammeringFailedAttempts";
    private static final String KEY_AH_TIME = "antiHammeringFailedTime";
    private static final String PREFIX_VALUE = "kv.";
    private static final String PREFIX_STASH = "stash.";

    private static final Type REGISTRATIONS_TYPE = new TypeToken<ArrayList<RegistrationRecord>>() {}.getType();
    private static final Type KVS_TYPE = new TypeToken<HashMap<String, String>>() {}.getType();

    /**
     * One registration: the caller (facet), the AppID, the KeyID, the wrapped key handle and the user name.
     */
    public static class RegistrationRecord {
        public String callerId;
        public String appId;
        public String keyId;
        public String keyHandle;
        public String username;
        public long timestamp;
        public HashMap<String, String> kvs = new HashMap<>();
    }

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    protected AuthenticatorDatabase(final Context context, final String instanceId, final SharedPreferences preferences) {
        // One file per instance, e.g. instance "abc#1" uses "nnl_asm_db_abc_1".
        this.preferences = preferences != null ? preferences
                : context.getSharedPreferences("nnl_asm_db_" + instanceId.replace('#', '_'), Context.MODE_PRIVATE);
    }

    /** Reads a stored value; overridden to decrypt. */
    protected String read(final String key) {
        // Null when the key is absent.
        return preferences.getString(key, null);
    }

    /** Stores a value (null removes it); overridden to encrypt. */
    protected void write(final String key, final String value) {
        if (value == null) {
            // commit() writes synchronously. Every key gets its own commit, so multi-key updates
            // are not atomic.
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, value).commit();
        }
    }

    private List<RegistrationRecord> readRegistrations() {
        String json = read(KEY_REGISTRATIONS);
        // A missing key or a JSON null both read as an empty list.
        List<RegistrationRecord> list = json == null ? null : gson.fromJson(json, REGISTRATIONS_TYPE);
        return list == null ? new ArrayList<>() : list;
    }

    private void writeRegistrations(final List<RegistrationRecord> registrations) {
        write(KEY_REGISTRATIONS, gson.toJson(registrations, REGISTRATIONS_TYPE));
    }

    public synchronized boolean hasRegistrations() {
        return !readRegistrations().isEmpty();
    }

    /**
     * @param callerId caller, null for any
     * @param appId    AppID, null for any
     * @param keyIds   KeyIDs, null or empty for any
     * @return the matching registrations
     */
    public synchronized List<RegistrationRecord> getRegistrations(final String callerId, final String appId, final List<String> keyIds) {
        List<RegistrationRecord> result = new ArrayList<>();
        for (RegistrationRecord record : readRegistrations()) {
            // Null filters, and null or empty keyIds, match everything.
            if (callerId != null && !callerId.equals(record.callerId)) continue;
            if (appId != null && !appId.equals(record.appId)) continue;
            if (keyIds != null && !keyIds.isEmpty() && !keyIds.contains(record.keyId)) continue;
            result.add(record);
        }
        return result;
    }

    /**
     * Adds a registration, replacing one with the same AppID and KeyID; stashed data of the KeyID joins it.
     */
    public synchronized void addRegistration(final RegistrationRecord registration) {
        String stash = read(PREFIX_STASH + registration.keyId);
        if (stash != null) {
            // Values of the registration override stashed values with the same key. The stash is
            // deleted once merged.
            Map<String, String> kvs = gson.fromJson(stash, KVS_TYPE);
            kvs.putAll(registration.kvs);
            registration.kvs = new HashMap<>(kvs);
            write(PREFIX_STASH + registration.keyId, null);
        }
        List<RegistrationRecord> registrations = readRegistrations();
        // The replacement ignores the caller: a same AppID and KeyID from any caller is dropped.
        // appId must not be null.
        removeMatching(registrations, null, registration.appId, registration.keyId);
        registrations.add(registration);
        writeRegistrations(registrations);
    }

    public synchronized void updateRegistrationRecord(final RegistrationRecord registration) {
        List<RegistrationRecord> registrations = readRegistrations();
        for (int i = 0; i < registrations.size(); i++) {
            RegistrationRecord record = registrations.get(i);
            // Every record matching AppID and KeyID is replaced. With no match nothing is added,
            // but the list is still rewritten.
            if (record.keyId.equals(registration.keyId) && record.appId.equals(registration.appId)) {
                registrations.set(i, registration);
            }
        }
        writeRegistrations(registrations);
    }

    /**
     * Removes the caller's registrations of the AppID with the KeyID (null KeyID: all of the AppID; null caller: any).
     *
     * @return the removed registrations
     */
    public synchronized List<RegistrationRecord> removeRegistrations(final String callerId, final String appId, final String keyId) {
        List<RegistrationRecord> registrations = readRegistrations();
        List<RegistrationRecord> removed = removeMatching(registrations, callerId, appId, keyId);
        writeRegistrations(registrations);
        return removed;
    }

    private static List<RegistrationRecord> removeMatching(final List<RegistrationRecord> registrations, final String callerId, final String appId, final String keyId) {
        List<RegistrationRecord> removed = new ArrayList<>();
        // Iterates over a copy because matches are removed from the list being scanned.
        for (RegistrationRecord record : new ArrayList<>(registrations)) {
            if ((callerId == null || callerId.equals(record.callerId)) && appId.equals(record.appId) && (keyId == null || keyId.equals(record.keyId))) {
                registrations.remove(record);
                removed.add(record);
            }
        }
        return removed;
    }

    /**
     * Keeps data for a registration that does not exist yet.
     */
    public synchronized void storeStashId(final String keyId, final HashMap<String, String> kvs) {
        // A later stash for the same KeyID replaces this one. The stash is consumed by
        // addRegistration().
        write(PREFIX_STASH + keyId, gson.toJson(kvs, KVS_TYPE));
    }

    public synchronized String getValue(final String key) {
        // The prefix keeps caller keys apart from fixed keys and stashes.
        return read(PREFIX_VALUE + key);
    }

    public synchronized void addKeyValue(final String key, final String value) {
        write(PREFIX_VALUE + key, value);
    }

    public synchronized String getAKConfig() {
        return read(KEY_AK_CONFIG);
    }

    public synchronized void storeAKConfig(final String akConfig) {
        write(KEY_AK_CONFIG, akConfig);
    }

    public synchronized String getAntiHammeringFailedAttempts() {
        return read(KEY_AH_ATTEMPTS);
    }

    public synchronized void storeAntiHammeringFailedAttempts(final String value) {
        write(KEY_AH_ATTEMPTS, value);
    }

    public synchronized String getAntiHammeringFailedTime() {
        return read(KEY_AH_TIME);
    }

    public synchronized void storeAntiHammeringFailedTime(final String value) {
        write(KEY_AH_TIME, value);
    }

    /**
     * Removes everything: registrations, authenticator data, anti-hammering state and values.
     */
    public synchronized void eraseDatabase() {
        // Clears the whole preferences file, stashes included, and bypasses write().
        preferences.edit().clear().commit();
    }
}
