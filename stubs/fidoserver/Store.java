// Stands in for the relying party's FIDO server (a sign-in service): its in-memory users, registrations and sessions.
package fidoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What the server remembers, in memory only. */
public final class Store {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A UAF registration of a user's authenticator key. */
    public static final class Registration {
        public String handle;
        public String user;
        public String aaid;
        public String keyID;
        public String authenticatorName;
        public String deviceId;
        public String deviceInfo;
        public long createdTimeStamp;
        public long lastUsedTimeStamp;
    }

    /** An operation the server started (INIT_*) and waits to finish, found again by its serverData. */
    public static final class Pending {
        public String operation;
        public String user;
        public String challenge;
        /** OpenID Connect authorization parameters (client_id, redirect_uri, nonce, state, response_type, scope) */
        public Map<String, String> oidc;
    }

    private final Map<String, Long> users = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private final Set<String> facets = new LinkedHashSet<>();

    /** A fresh random value, base64url without padding. */
    public static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    public synchronized void addUser(String user) {
        users.putIfAbsent(user, System.currentTimeMillis());
    }

    public synchronized boolean hasUser(String user) {
        return user != null && users.containsKey(user);
    }

    public synchronized long userCreated(String user) {
        return users.get(user);
    }

    /** Forgets the user with its registrations and sessions. */
    public synchronized void purgeUser(String user) {
        users.remove(user);
        registrations.removeIf(r -> r.user.equals(user));
        sessions.values().removeIf(user::equals);
    }

    /** Opens a session of the user; returns its token. */
    public synchronized String openSession(String user) {
        String token = random(24);
        sessions.put(token, user);
        return token;
    }

    /** The session data of a reply: the user and a new session of theirs. */
    public JsonObject sessionData(String user) {
        JsonObject session = new JsonObject();
        session.addProperty("userName", user);
        session.addProperty("session", openSession(user));
        return session;
    }

    public synchronized String sessionUser(String token) {
        return token == null ? null : sessions.get(token);
    }

    public synchronized void add(Registration r) {
        registrations.add(r);
    }

    /** The registrations of {@code user}, or of every user when null. */
    public synchronized List<Registration> registrations(String user) {
        List<Registration> list = new ArrayList<>();
        for (Registration r : registrations) {
            if (user == null || r.user.equals(user)) {
                list.add(r);
            }
        }
        return list;
    }

    public synchronized Registration byHandle(String handle) {
        for (Registration r : registrations) {
            if (r.handle.equals(handle)) {
                return r;
            }
        }
        return null;
    }

    public synchronized Registration byKey(String aaid, String keyID) {
        for (Registration r : registrations) {
            if (r.aaid.equals(aaid) && r.keyID.equals(keyID)) {
                return r;
            }
        }
        return null;
    }

    public synchronized void remove(Registration r) {
        registrations.remove(r);
    }

    /** Remembers a started operation; returns its serverData. */
    public synchronized String addPending(Pending p) {
        String serverData = random(16);
        pending.put(serverData, p);
        return serverData;
    }

    /** Takes the started operation of {@code serverData} (each finishes once). */
    public synchronized Pending takePending(String serverData) {
        return serverData == null ? null : pending.remove(serverData);
    }

    /** Trusts the facet of an app that talks to the server. */
    public synchronized void addFacet(String facetId) {
        if (facetId != null && !facetId.isEmpty()) {
            facets.add(facetId);
        }
    }

    /** The TrustedFacetList served at the AppID URL. */
    public synchronized JsonObject trustedFacets() {
        JsonObject version = new JsonObject();
        version.addProperty("major", 1);
        version.addProperty("minor", 0);
        JsonArray ids = new JsonArray();
        for (String f : facets) {
            ids.add(f);
        }
        JsonObject facet = new JsonObject();
        facet.add("version", version);
        facet.add("ids", ids);
        JsonArray list = new JsonArray();
        list.add(facet);
        JsonObject result = new JsonObject();
        result.add("trustedFacets", list);
        return result;
    }
}
