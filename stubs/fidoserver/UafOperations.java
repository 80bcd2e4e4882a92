// Stands in for the relying party's FIDO server (a sign-in service): its UAF registration, sign-in and account operations.
package fidoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fidoserver.FidoServer.Call;
import fidoserver.FidoServer.Reply;
import fidoserver.Store.Pending;
import fidoserver.Store.Registration;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UAF operations of the server. Its messages are base64url JSON {version, operation, protocol, protocolMessage,
 * protocolMessages, server}; the UAF requests carry a fresh challenge, the AppID and a policy; the responses are read
 * for their challenge, AAID and KeyID (signatures are not checked).
 */
final class UafOperations {
    static final String OK = "4000";
    static final String REG_NOT_FOUND = "4400";
    static final String USER_NOT_FOUND = "4430";
    static final String BAD_REQUEST = "1400";
    static final String REQUEST_INVALID = "1491";

    /** AAIDs the server accepts for registration: the app's PIN authenticators. */
    static final List<String> ACCEPTED_AAIDS = Arrays.asList(
            "4e4e#4006", "4e4e#4015", "4e4e#4019", "4e4e#40a0", "4e4e#4037", "4e4e#403b");

    private static final String PROTOCOL = "uaf_1.0";
    static final int TAG_AAID = 0x2E0B;
    static final int TAG_KEYID = 0x2E09;

    private final Store store;

    UafOperations(Store store) {
        this.store = store;
    }

    static UafOperations install(FidoServer server) {
        UafOperations ops = new UafOperations(server.store);
        server.on("INIT_REG", ops::initReg);
        server.on("FINISH_REG", ops::finishReg);
        server.on("INIT_AUTH", ops::initAuth);
        server.on("FINISH_AUTH", ops::finishAuth);
        server.on("LIST_REG", ops::listReg);
        server.on("DELETE_REG", ops::deleteReg);
        server.on("UPDATE_REG", ops::updateReg);
        server.on("FETCH_USER_DATA", ops::fetchUserData);
        server.on("PURGE_USER_DATA", ops::purgeUserData);
        return ops;
    }

    // ---- operations

    private Reply initReg(Call c) {
        JsonObject msg = clientMessage(c);
        if (!supportsUaf(msg)) {
            return Reply.status("1497");
        }
        String user = user(c);
        if (user == null) {
            user = c.str("displayName");
        }
        if (user == null) {
            return Reply.status(USER_NOT_FOUND);
        }
        Pending p = new Pending();
        p.operation = "INIT_REG";
        p.user = user;
        p.challenge = Store.random(32);
        JsonObject req = request("Reg", appId(c, msg), store.addPending(p), p.challenge);
        req.addProperty("username", user);
        JsonObject policy = aaidPolicy();
        List<Registration> regs = store.registrations(user);
        if (!regs.isEmpty()) {
            // the user's registered keys are not registered twice
            JsonArray disallowed = new JsonArray();
            for (Registration r : regs) {
                disallowed.add(keyCriteria(r));
            }
            policy.add("disallowed", disallowed);
        }
        req.add("policy", policy);
        return withMessage(Reply.status(OK), serverMessage("INIT_REG", appId(c, msg), req));
    }

    private Reply finishReg(Call c) {
        JsonObject msg = clientMessage(c);
        JsonObject resp = firstMessage(msg);
        Pending p = pending(resp, "INIT_REG");
        if (p == null) {
            return Reply.status(REQUEST_INVALID);
        }
        JsonObject device = msg.has("device") ? msg.getAsJsonObject("device") : new JsonObject();
        List<Registration> made = new ArrayList<>();
        for (JsonElement a : resp.getAsJsonArray("assertions")) {
            Map<Integer, byte[]> tlv = tlv(b64(a.getAsJsonObject().get("assertion").getAsString()));
            Registration r = new Registration();
            r.user = p.user;
            // The AAID is kept as the response states it; it is not compared with ACCEPTED_AAIDS
            // or the request's policy, and no attestation is checked. A UAF server rejects a
            // registration from an authenticator its policy does not accept.
            r.aaid = new String(tlv.get(TAG_AAID), StandardCharsets.US_ASCII);
            r.keyID = Base64.getUrlEncoder().withoutPadding().encodeToString(tlv.get(TAG_KEYID));
            r.handle = handle(r.aaid, r.keyID);
            r.authenticatorName = c.str("authenticatorName");
            r.deviceId = device.has("id") ? device.get("id").getAsString() : null;
            r.deviceInfo = device.has("info") ? device.get("info").getAsString() : null;
            r.createdTimeStamp = System.currentTimeMillis();
            r.lastUsedTimeStamp = r.createdTimeStamp;
            made.add(r);
        }
        store.addUser(p.user);
        for (Registration r : made) {
            store.add(r);
        }
        return signedIn(appId(c, msg), p.user, made, "FINISH_REG");
    }

    Reply initAuth(Call c) {
        JsonObject msg = clientMessage(c);
        if (!supportsUaf(msg)) {
            return Reply.status("1497");
        }
        String user = user(c);
        if (user != null && !store.hasUser(user)) {
            return Reply.status(USER_NOT_FOUND);
        }
        Pending p = new Pending();
        p.operation = "INIT_AUTH";
        p.user = user;
        p.challenge = Store.random(32);
        if (!c.query.isEmpty()) {
            p.oidc = c.query;
        }
        JsonObject req = request("Auth", appId(c, msg), store.addPending(p), p.challenge);
        List<Registration> regs = store.registrations(user);
        req.add("policy", regs.isEmpty() ? aaidPolicy() : keyPolicy(regs));
        JsonObject tx = c.body.has("transaction") ? c.body.getAsJsonObject("transaction") : null;
        if (tx != null && tx.has("id")) {
            JsonObject t = new JsonObject();
            t.addProperty("contentType", "text/plain");
            t.addProperty("content", Base64.getUrlEncoder().withoutPadding().encodeToString(
                    ("Confirm transaction " + tx.get("id").getAsString()).getBytes(StandardCharsets.UTF_8)));
            JsonArray list = new JsonArray();
            list.add(t);
            req.add("transaction", list);
        }
        return withMessage(Reply.status(OK), serverMessage("INIT_AUTH", appId(c, msg), req));
    }

    Reply finishAuth(Call c) {
        JsonObject msg = clientMessage(c);
        JsonObject resp = firstMessage(msg);
        Pending p = pending(resp, "INIT_AUTH");
        if (p == null) {
            return Reply.status(REQUEST_INVALID);
        }
        List<Registration> used = new ArrayList<>();
        for (JsonElement a : resp.getAsJsonArray("assertions")) {
            Map<Integer, byte[]> tlv = tlv(b64(a.getAsJsonObject().get("assertion").getAsString()));
            Registration r = store.byKey(new String(tlv.get(TAG_AAID), StandardCharsets.US_ASCII),
                    Base64.getUrlEncoder().withoutPadding().encodeToString(tlv.get(TAG_KEYID)));
            if (r == null || (p.user != null && !p.user.equals(r.user))) {
                return Reply.status(REG_NOT_FOUND);
            }
            r.lastUsedTimeStamp = System.currentTimeMillis();
            used.add(r);
        }
        if (used.isEmpty()) {
            return Reply.status(REQUEST_INVALID);
        }
        String user = used.get(0).user;
        Reply reply = signedIn(appId(c, msg), user, used, "FINISH_AUTH");
        reply.body.addProperty("userName", user);
        if (p.oidc != null) {
            oidcRedirect(reply, p.oidc, user);
        }
        return reply;
    }

    private Reply listReg(Call c) {
        String user = user(c);
        if (!store.hasUser(user)) {
            return Reply.status(USER_NOT_FOUND);
        }
        String family = c.str("protocolFamily");
        Map<String, JsonObject> devices = new LinkedHashMap<>();
        if (family == null || family.equals("uaf")) {
            for (Registration r : store.registrations(user)) {
                JsonObject d = devices.get(r.deviceId);
                if (d == null) {
                    d = new JsonObject();
                    JsonObject device = new JsonObject();
                    device.addProperty("id", r.deviceId);
                    device.addProperty("info", r.deviceInfo);
                    d.add("device", device);
                    d.add("authenticators", new JsonArray());
                    devices.put(r.deviceId, d);
                }
                JsonObject a = new JsonObject();
                a.addProperty("handle", r.handle);
                a.addProperty("aaid", r.aaid);
                a.addProperty("authenticatorName", r.authenticatorName);
                a.addProperty("createdTimeStamp", r.createdTimeStamp);
                a.addProperty("lastUsedTimeStamp", r.lastUsedTimeStamp);
                a.addProperty("status", "ACTIVE");
                d.getAsJsonArray("authenticators").add(a);
            }
        }
        JsonArray list = new JsonArray();
        devices.values().forEach(list::add);
        Reply reply = Reply.status(OK);
        reply.body.add("registrations", list);
        return reply;
    }

    private Reply deleteReg(Call c) {
        String user = user(c);
        if (!store.hasUser(user)) {
            return Reply.status(USER_NOT_FOUND);
        }
        List<Registration> gone = new ArrayList<>();
        String handle = c.str("handle");
        if (handle != null) {
            Registration r = store.byHandle(handle);
            if (r == null || !r.user.equals(user)) {
                return Reply.status(REG_NOT_FOUND);
            }
            gone.add(r);
        } else if (c.str("protocolFamily") == null || "uaf".equals(c.str("protocolFamily"))) {
            gone.addAll(store.registrations(user));
        }
        JsonArray authenticators = new JsonArray();
        for (Registration r : gone) {
            store.remove(r);
            JsonObject a = new JsonObject();
            a.addProperty("aaid", r.aaid);
            a.addProperty("keyID", r.keyID);
            authenticators.add(a);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("operation", "DELETE_REG");
        msg.addProperty("protocol", PROTOCOL);
        JsonArray messages = new JsonArray();
        if (authenticators.size() > 0) {
            JsonObject dereg = new JsonObject();
            dereg.add("header", header("Dereg", appId(c, clientMessage(c)), null));
            dereg.add("authenticators", authenticators);
            JsonArray uaf = new JsonArray();
            uaf.add(dereg);
            JsonObject pm = new JsonObject();
            pm.addProperty("protocol", PROTOCOL);
            pm.addProperty("protocolMessage", uaf.toString());
            messages.add(pm);
        }
        msg.add("protocolMessages", messages);
        return withMessage(Reply.status(OK), msg);
    }

    private Reply updateReg(Call c) {
        String user = user(c);
        if (!store.hasUser(user)) {
            return Reply.status(USER_NOT_FOUND);
        }
        Registration r = store.byHandle(c.str("handle"));
        if (r == null || !r.user.equals(user)) {
            return Reply.status(REG_NOT_FOUND);
        }
        if (c.body.has("regData")) {
            for (JsonElement e : c.body.getAsJsonArray("regData")) {
                if (e.isJsonObject() && e.getAsJsonObject().has("authenticatorName")) {
                    r.authenticatorName = e.getAsJsonObject().get("authenticatorName").getAsString();
                }
            }
        }
        return Reply.status(OK);
    }

    private Reply fetchUserData(Call c) {
        String user = user(c);
        if (!store.hasUser(user)) {
            return Reply.status(USER_NOT_FOUND);
        }
        JsonObject info = new JsonObject();
        info.addProperty("userName", user);
        info.addProperty("createdTimeStamp", store.userCreated(user));
        info.addProperty("registrations", store.registrations(user).size());
        Reply reply = Reply.status(OK);
        reply.body.addProperty("userName", user);
        reply.body.add("additionalInfo", info);
        return reply;
    }

    private Reply purgeUserData(Call c) {
        String user = user(c);
        if (!store.hasUser(user)) {
            return Reply.status(USER_NOT_FOUND);
        }
        store.purgeUser(user);
        return Reply.status(OK);
    }

    // ---- helpers

    /** The user of the request: from its session, else the user name it states. */
    String user(Call c) {
        String user = store.sessionUser(c.session("session"));
        if (user == null) {
            user = c.session("userName");
        }
        if (user == null) {
            user = c.str("userName");
        }
        return user;
    }

    /**
     * The AppID of the requests to an app: its trusted-facets URL, or for a plain-HTTP server (which the UAF
     * client can't fetch facets from) the facet ID of the app itself, which a UAF client accepts as AppID.
     */
    private static String appId(Call c, JsonObject msg) {
        if (!c.appId.startsWith("https:") && msg.has("app") && msg.getAsJsonObject("app").has("id")) {
            return msg.getAsJsonObject("app").get("id").getAsString();
        }
        return c.appId;
    }

    /** The client's message (base64url JSON); trusts the facet of the app that sent it. */
    private JsonObject clientMessage(Call c) {
        JsonObject msg = JsonParser.parseString(new String(b64(c.str("message")), StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (msg.has("app") && msg.getAsJsonObject("app").has("id")) {
            store.addFacet(msg.getAsJsonObject("app").get("id").getAsString());
        }
        return msg;
    }

    private static boolean supportsUaf(JsonObject msg) {
        JsonObject sdk = msg.has("sdk") ? msg.getAsJsonObject("sdk") : null;
        if (sdk == null || !sdk.has("protocols")) {
            return true;
        }
        for (JsonElement p : sdk.getAsJsonArray("protocols")) {
            JsonElement v = p.getAsJsonObject().get("protocolVersion");
            if (v != null && v.getAsString().startsWith("uaf")) {
                return true;
            }
        }
        return false;
    }

    /** The first UAF message (request or response) of a server or client message. */
    static JsonObject firstMessage(JsonObject msg) {
        return JsonParser.parseString(msg.get("protocolMessage").getAsString()).getAsJsonArray().get(0)
                .getAsJsonObject();
    }

    /** The started operation the response answers, when its challenge is the one the server sent. */
    private Pending pending(JsonObject resp, String operation) {
        JsonObject header = resp.getAsJsonObject("header");
        Pending p = store.takePending(header.has("serverData") ? header.get("serverData").getAsString() : null);
        if (p == null || !p.operation.equals(operation)) {
            return null;
        }
        JsonObject fc = JsonParser.parseString(new String(b64(resp.get("fcParams").getAsString()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the challenge in fcParams is compared. The appID and facetID that fcParams also
        // carries are not checked here, whereas a UAF server verifies that the appID is its own
        // and that the facetID is a trusted facet.
        return p.challenge.equals(fc.get("challenge").getAsString()) ? p : null;
    }

    /** The reply of a finished registration or sign-in: a new session and the keys used. */
    private Reply signedIn(String appId, String user, List<Registration> regs, String operation) {
        JsonArray results = new JsonArray();
        JsonArray serverResults = new JsonArray();
        for (Registration r : regs) {
            JsonObject a = new JsonObject();
            a.addProperty("handle", r.handle);
            a.addProperty("aaid", r.aaid);
            a.addProperty("keyID", r.keyID);
            results.add(a);
            JsonObject s = new JsonObject();
            s.addProperty("aaid", r.aaid);
            s.addProperty("keyID", r.keyID);
            serverResults.add(s);
        }
        JsonObject info = new JsonObject();
        info.add("authenticatorsResult", results);
        JsonObject session = store.sessionData(user);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("operation", operation);
        msg.addProperty("protocol", PROTOCOL);
        JsonObject server = new JsonObject();
        server.addProperty("appID", appId);
        server.add("authenticatorsResult", serverResults);
        msg.add("server", server);
        Reply reply = withMessage(Reply.status(OK), msg);
        reply.body.add("sessionData", session);
        reply.body.add("additionalInfo", info);
        return reply;
    }

    /** Answers the OpenID Connect authorization request: a redirect to redirect_uri carrying the tokens. */
    private static void oidcRedirect(Reply reply, Map<String, String> oidc, String user) {
        String responseType = oidc.getOrDefault("response_type", "id_token token");
        List<String> types = Arrays.asList(responseType.split(" "));
        Map<String, String> params = new LinkedHashMap<>();
        if (types.contains("code")) {
            params.put("code", Store.random(16));
        }
        if (types.contains("id_token")) {
            // This ID token is an unsigned JWT: its header says alg none and its signature part is
            // empty. OpenID Connect does not allow alg none when the ID token comes back from the
            // authorization endpoint, as it does in this redirect, so a real provider signs it.
            JsonObject head = new JsonObject();
            head.addProperty("alg", "none");
            JsonObject claims = new JsonObject();
            claims.addProperty("sub", user);
            claims.addProperty("aud", oidc.get("client_id"));
            claims.addProperty("nonce", oidc.get("nonce"));
            claims.addProperty("iat", System.currentTimeMillis() / 1000);
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            params.put("id_token", enc.encodeToString(head.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".");
        }
        if (types.contains("token")) {
            params.put("access_token", Store.random(24));
            params.put("token_type", "Bearer");
        }
        if (oidc.containsKey("state")) {
            params.put("state", oidc.get("state"));
        }
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            q.append(q.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        String redirect = oidc.get("redirect_uri");
        // the client reads the body of a 200 only, so the redirect's Location rides on the JSON answer
        reply.headers.put("Location", redirect + (types.contains("code") ? "?" : "#") + q);
    }

    private static JsonObject header(String op, String appId, String serverData) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appId);
        if (serverData != null) {
            header.addProperty("serverData", serverData);
        }
        return header;
    }

    private static JsonObject request(String op, String appId, String serverData, String challenge) {
        JsonObject req = new JsonObject();
        req.add("header", header(op, appId, serverData));
        req.addProperty("challenge", challenge);
        return req;
    }

    /** Accepts any one of the app's authenticators. */
    private static JsonObject aaidPolicy() {
        JsonArray accepted = new JsonArray();
        for (String aaid : ACCEPTED_AAIDS) {
            JsonObject criteria = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(aaid);
            criteria.add("aaid", list);
            JsonArray set = new JsonArray();
            set.add(criteria);
            accepted.add(set);
        }
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    /** Accepts any one of the registered keys. */
    private static JsonObject keyPolicy(List<Registration> regs) {
        JsonArray accepted = new JsonArray();
        for (Registration r : regs) {
            JsonArray set = new JsonArray();
            set.add(keyCriteria(r));
            accepted.add(set);
        }
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    /** The match criteria of one registered key: its AAID and KeyID. */
    private static JsonObject keyCriteria(Registration r) {
        JsonObject criteria = new JsonObject();
        JsonArray aaid = new JsonArray();
        aaid.add(r.aaid);
        JsonArray keyIDs = new JsonArray();
        keyIDs.add(r.keyID);
        criteria.add("aaid", aaid);
        criteria.add("keyIDs", keyIDs);
        return criteria;
    }

    /** A server message carrying one UAF request. */
    private static JsonObject serverMessage(String operation, String appId, JsonObject uafRequest) {
        JsonArray requests = new JsonArray();
        requests.add(uafRequest);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("operation", operation);
        msg.addProperty("protocol", PROTOCOL);
        msg.addProperty("protocolMessage", requests.toString());
        JsonObject server = new JsonObject();
        server.addProperty("appID", appId);
        msg.add("server", server);
        return msg;
    }

    private static Reply withMessage(Reply reply, JsonObject msg) {
        reply.body.addProperty("message", encode(msg));
        return reply;
    }

    /** A server message as it travels: base64url of its JSON. */
    static String encode(JsonObject msg) {
        return Base64.getUrlEncoder().encodeToString(msg.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The handle of a registration: base64url of ["uaf", AAID, KeyID]. */
    private static String handle(String aaid, String keyID) {
        JsonArray a = new JsonArray();
        a.add("uaf");
        a.add(aaid);
        a.add(keyID);
        return Base64.getUrlEncoder().encodeToString(a.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] b64(String s) {
        return Base64.getUrlDecoder().decode(s.trim().replace('+', '-').replace('/', '_').replace("\n", ""));
    }

    /** The values of a UAF TLV structure by tag, looking into composite tags (bit 0x1000). */
    static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> values = new LinkedHashMap<>();
        walk(data, 0, data.length, values);
        return values;
    }

    private static void walk(byte[] d, int pos, int end, Map<Integer, byte[]> values) {
        while (pos + 4 <= end) {
            int tag = (d[pos] & 0xff) | (d[pos + 1] & 0xff) << 8;
            int len = (d[pos + 2] & 0xff) | (d[pos + 3] & 0xff) << 8;
            int start = pos + 4;
            int stop = Math.min(start + len, end);
            values.putIfAbsent(tag, Arrays.copyOfRange(d, start, stop));
            if ((tag & 0x1000) != 0) {
                walk(d, start, stop, values);
            }
            pos = stop;
        }
    }
}
