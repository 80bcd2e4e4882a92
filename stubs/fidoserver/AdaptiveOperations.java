// Stands in for the relying party's FIDO server's adaptive operations (a sign-in service): method sequences, OTP and method set-up.
package fidoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fidoserver.FidoServer.Call;
import fidoserver.FidoServer.Reply;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The adaptive operations of the server. Each user has a policy: sequences of method types ("FIDO Auth", "SMS OTP",
 * "Email OTP"), any one of which signs the user in when all its methods succeed in order. FIDO methods carry a UAF
 * Auth request and are verified as FINISH_AUTH; OTP methods send a random code to an identifier (an SMS or e-mail
 * the server keeps, read with {@link #lastCode(String)}) and verify the code typed back. A FIDO sign-in whose client
 * asks for quick data gets quick sign-in parameters; an INIT_ADAPTIVE carrying the signed quick challenge completes the
 * FIDO step without another request.
 * <pre>AdaptiveOperations.of(server).policy("alice", "FIDO Auth+SMS OTP");</pre>
 */
public final class AdaptiveOperations {
    static final int OK = 4000;
    static final int INCOMPLETE = 4005;
    static final int BAD_REQUEST = 4407;
    static final int NOT_REGISTERED = 4430;
    static final int MAX_ATTEMPTS = 4452;
    static final int METHOD_FAILED = 4454;

    public static final String FIDO = "FIDO Auth";
    public static final String SMS = "SMS OTP";
    public static final String EMAIL = "Email OTP";
    /** Wrong codes the server takes for one sent code. */
    static final int MAX_OTP_ATTEMPTS = 3;
    /** Quick sign-in: PBKDF2 iterations and challenge length (bits), and how old a client time may be. */
    static final int QUICK_ITERATIONS = 1000;
    static final int QUICK_KEY_LENGTH = 256;
    static final long QUICK_LIFETIME_MILLIS = 300000L;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> DEFAULT_POLICY = Arrays.asList(FIDO);

    /** An adaptive sign-in (or set-up) the server has started: the sequences still open and what is done. */
    private static final class Flow {
        String id;
        String user;
        /** Remaining method types of each open sequence, by sequence name. */
        final Map<String, List<String>> sequences = new LinkedHashMap<>();
        boolean registration;
    }

    /** A started method: an OTP sent (or a FIDO request), found again by its statusHandle. */
    private static final class Step {
        Flow flow;
        String type;
        String name;
        String identifier;
        String code;
        int attempts;
    }

    private final Store store;
    private final UafOperations uaf;
    private final Map<String, List<String>> policies = new ConcurrentHashMap<>();
    /** Users whose suggested registration the server enforces. */
    private final Set<String> enforced = ConcurrentHashMap.newKeySet();
    /** OTP methods set up by each user: type and identifier. */
    private final Map<String, List<String[]>> methods = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();
    private final Map<String, Step> steps = new ConcurrentHashMap<>();
    /** Quick sign-in data handed out, by key ID: {saltSuffix, appID}. */
    private final Map<String, String[]> quick = new ConcurrentHashMap<>();

    private AdaptiveOperations(Store store, UafOperations uaf) {
        this.store = store;
        this.uaf = uaf;
    }

    static AdaptiveOperations install(FidoServer server) {
        AdaptiveOperations ops = new AdaptiveOperations(server.store, server.uaf);
        server.on("INIT_ADAPTIVE", ops::initAdaptive);
        server.on("INIT_VERIFY", ops::initVerify);
        server.on("VERIFY", ops::verify);
        server.on("CANCEL_VERIFY", ops::cancel);
        server.on("INIT_ADAPTIVE_REG", ops::initAdaptiveReg);
        server.on("INIT_SETUP", ops::initSetup);
        server.on("SETUP", ops::verify);
        server.on("CANCEL_SETUP", ops::cancel);
        server.on("LIST_METHODS", ops::listMethods);
        server.on("DELETE_METHODS", ops::deleteMethods);
        return ops;
    }

    /** The adaptive operations of {@code server}. */
    public static AdaptiveOperations of(FidoServer server) {
        return server.adaptive;
    }

    /** Sets the policy of {@code user}: each sequence is method types joined by '+', e.g. "FIDO Auth+SMS OTP". */
    public void policy(String user, String... sequences) {
        policies.put(user, Arrays.asList(sequences));
    }

    /** Enforces the registration suggested to {@code user} (ruleSetResult.action ENFORCE_REGISTRATION). */
    public void enforceRegistration(String user) {
        enforced.add(user);
    }

    /** Sets up an OTP method of {@code user} (as an account page would). */
    public void addMethod(String user, String type, String identifier) {
        methods.computeIfAbsent(user, u -> new ArrayList<>()).add(new String[] {type, identifier});
    }

    /** The OTP methods set up by {@code user}: "type:identifier". */
    public List<String> methods(String user) {
        List<String> list = new ArrayList<>();
        for (String[] m : methods.getOrDefault(user, new ArrayList<>())) {
            list.add(m[0] + ":" + m[1]);
        }
        return list;
    }

    /** The last code sent to {@code identifier} (the SMS or e-mail the person reads), or null. */
    public String lastCode(String identifier) {
        return codes.get(identifier);
    }

    // ---- operations

    private Reply initAdaptive(Call c) {
        String user = uaf.user(c);
        if (user == null) {
            return status(BAD_REQUEST);
        }
        Flow flow = new Flow();
        flow.id = c.str("id");
        flow.user = user;
        List<String> policy = policies.getOrDefault(user, DEFAULT_POLICY);
        if ("getAllSequences".equals(c.str("option"))) {
            // the registration screen: every OTP type the policy offers
            for (String seq : policy) {
                for (String type : seq.split("\\+")) {
                    if (!type.equals(FIDO)) {
                        flow.sequences.put(type, new ArrayList<>(Arrays.asList(type)));
                    }
                }
            }
        } else {
            for (int i = 0; i < policy.size(); i++) {
                flow.sequences.put("sequence" + i, new ArrayList<>(Arrays.asList(policy.get(i).split("\\+"))));
            }
        }
        flows.put(flow.id, flow);
        JsonObject quickDone = quickSignIn(c, flow);
        if (quickDone != null) {
            // the device signed the quick challenge: the FIDO step is done (an INIT_ADAPTIVE reply has no method)
            Reply reply = advance(c, flow, FIDO, quickDone);
            reply.body.remove("method");
            return reply;
        }
        Reply reply = status(INCOMPLETE);
        reply.body.add("authSequences", sequences(c, flow));
        return reply;
    }

    private Reply initVerify(Call c) {
        Flow flow = c.str("id") == null ? null : flows.get(c.str("id"));
        if (flow == null) {
            return status(BAD_REQUEST);
        }
        return sendCode(c, flow);
    }

    private Reply verify(Call c) {
        JsonObject method = c.body.getAsJsonObject("method");
        Step step = steps.get(str(method, "statusHandle"));
        if (step == null) {
            return status(BAD_REQUEST);
        }
        Flow flow = step.flow;
        JsonObject data = obj(method, "data");
        JsonObject done = methodObject(step.type, step.name);
        done.addProperty("statusHandle", str(method, "statusHandle"));
        if (step.type.equals(FIDO)) {
            JsonObject finish = new JsonObject();
            finish.addProperty("message", str(data, "message"));
            Reply signed = uaf.finishAuth(c.with(finish));
            if (!UafOperations.OK.equals(signed.body.get("statusCode").getAsString())) {
                done.addProperty("state", "FAILED");
                done.addProperty("errorCode", signed.body.get("statusCode").getAsString());
                return withMethod(status(METHOD_FAILED), done);
            }
            steps.remove(str(method, "statusHandle"));
            JsonObject result = new JsonObject();
            result.add("message", signed.body.get("message"));
            if (decode(str(data, "message")).has("quickAuthData")) {
                // the client keeps quick sign-in data: hand out the parameters of its challenge
                result.addProperty("message", withQuickAuthData(signed.body.get("message").getAsString()));
            }
            result.add("additionalInfo", signed.body.get("additionalInfo"));
            done.add("data", result);
        } else {
            String otp = str(data, "otp");
            if (otp == null || !otp.equals(step.code)) {
                step.attempts++;
                done.addProperty("state", step.attempts >= MAX_OTP_ATTEMPTS ? "LOCKED" : "FAILED");
                done.addProperty("errorCode", "OTP_INVALID_ERROR");
                if (step.attempts >= MAX_OTP_ATTEMPTS) {
                    steps.remove(str(method, "statusHandle"));
                    return withMethod(status(MAX_ATTEMPTS), done);
                }
                Reply reply = withMethod(status(flow.registration ? METHOD_FAILED : INCOMPLETE), done);
                if (!flow.registration) {
                    reply.body.add("authSequences", sequences(c, flow));
                }
                return reply;
            }
            steps.remove(str(method, "statusHandle"));
            codes.remove(step.identifier);
            if (flow.registration) {
                addMethod(flow.user, step.type, step.identifier);
                done.addProperty("state", "SUCCEEDED");
                return withMethod(status(OK), done);
            }
        }
        done.addProperty("state", "SUCCEEDED");
        return advance(c, flow, step.type, done);
    }

    private Reply cancel(Call c) {
        JsonObject method = c.body.getAsJsonObject("method");
        Step step = steps.remove(String.valueOf(str(method, "statusHandle")));
        if (step != null && step.identifier != null) {
            codes.remove(step.identifier);
        }
        return status(OK);
    }

    private Reply initAdaptiveReg(Call c) {
        String user = uaf.user(c);
        if (user == null) {
            return status(BAD_REQUEST);
        }
        // suggests the FIDO sequences of the policy the user has no key for yet
        if (!store.registrations(user).isEmpty()) {
            return status(OK);
        }
        JsonObject sequences = new JsonObject();
        for (String seq : policies.getOrDefault(user, DEFAULT_POLICY)) {
            if (Arrays.asList(seq.split("\\+")).contains(FIDO) && sequences.size() == 0) {
                JsonArray list = new JsonArray();
                list.add(methodObject(FIDO, FIDO));
                JsonObject s = new JsonObject();
                s.addProperty("reason", "policy");
                s.add("methods", list);
                sequences.add("registration", s);
            }
        }
        if (sequences.size() == 0) {
            return status(OK);
        }
        Reply reply = status(INCOMPLETE);
        reply.body.add("authSequences", sequences);
        if (enforced.contains(user)) {
            JsonObject rule = new JsonObject();
            rule.addProperty("action", "ENFORCE_REGISTRATION");
            reply.body.add("ruleSetResult", rule);
        }
        return reply;
    }

    private Reply initSetup(Call c) {
        String user = uaf.user(c);
        if (user == null || store.sessionUser(c.session("session")) == null) {
            return status(NOT_REGISTERED);
        }
        Flow flow = new Flow();
        flow.id = c.str("id");
        flow.user = user;
        flow.registration = true;
        return sendCode(c, flow);
    }

    private Reply listMethods(Call c) {
        String user = uaf.user(c);
        if (user == null) {
            return status(NOT_REGISTERED);
        }
        JsonArray list = new JsonArray();
        for (String[] m : methods.getOrDefault(user, new ArrayList<>())) {
            JsonObject o = methodObject(m[0], null);
            o.getAsJsonObject("data").addProperty("identifier", m[1]);
            list.add(o);
        }
        Reply reply = status(OK);
        reply.body.add("methods", list);
        return reply;
    }

    private Reply deleteMethods(Call c) {
        String user = uaf.user(c);
        if (user == null || store.sessionUser(c.session("session")) == null) {
            return status(NOT_REGISTERED);
        }
        List<String[]> own = methods.getOrDefault(user, new ArrayList<>());
        JsonArray list = new JsonArray();
        for (JsonElement e : c.body.getAsJsonArray("methods")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject data = obj(m, "data");
            String identifier = str(data, "identifier");
            boolean removed = own.removeIf(o -> o[0].equals(str(m, "type"))
                    && (identifier == null || identifier.equals(o[1])));
            JsonObject r = methodObject(str(m, "type"), str(m, "name"));
            r.addProperty("state", removed ? "SUCCEEDED" : "FAILED");
            if (!removed) {
                r.addProperty("errorCode", "METHOD_NOT_REGISTERED");
            }
            list.add(r);
        }
        Reply reply = status(OK);
        reply.body.add("methods", list);
        return reply;
    }

    // ---- helpers

    /** Makes a code, keeps it as sent to the method's identifier and answers AWAITING_USER_ACTION. */
    private Reply sendCode(Call c, Flow flow) {
        JsonObject method = c.body.getAsJsonObject("method");
        String type = str(method, "type");
        JsonObject data = obj(method, "data");
        String identifier = str(data, "identifier");
        JsonObject answer = methodObject(type, str(method, "name"));
        boolean known = false;
        for (String[] m : methods.getOrDefault(flow.user, new ArrayList<>())) {
            known |= m[0].equals(type) && m[1].equals(identifier);
        }
        if (identifier == null || !(type.equals(SMS) || type.equals(EMAIL))) {
            answer.addProperty("state", "FAILED");
            answer.addProperty("errorCode", type.equals(EMAIL) ? "EMAIL_OTP_SEND_ERROR" : "MOBILE_NUMBER_VALIDATION_ERROR");
            return withMethod(status(METHOD_FAILED), answer);
        }
        if (flow.registration == known) {
            answer.addProperty("state", "FAILED");
            answer.addProperty("errorCode", known ? "METHOD_ALREADY_SETUP" : "METHOD_NOT_REGISTERED");
            return withMethod(status(METHOD_FAILED), answer);
        }
        Step step = new Step();
        step.flow = flow;
        step.type = type;
        step.name = str(method, "name");
        step.identifier = identifier;
        step.code = String.format("%06d", RANDOM.nextInt(1000000));
        String handle = Store.random(16);
        steps.put(handle, step);
        codes.put(identifier, step.code);
        answer.addProperty("state", "AWAITING_USER_ACTION");
        answer.addProperty("statusHandle", handle);
        answer.addProperty("lifetimeMillis", 300000L);
        answer.getAsJsonObject("data").addProperty("identifier", identifier);
        Reply reply = withMethod(status(INCOMPLETE), answer);
        reply.body.addProperty("id", flow.id);
        return reply;
    }

    /** After a method succeeded: signs the user in when a sequence is complete, else lists what remains. */
    private Reply advance(Call c, Flow flow, String type, JsonObject done) {
        flow.sequences.values().removeIf(s -> s.isEmpty() || !s.get(0).equals(type));
        for (List<String> s : flow.sequences.values()) {
            s.remove(0);
        }
        Reply reply;
        if (flow.sequences.values().stream().anyMatch(List::isEmpty)) {
            flows.remove(flow.id);
            reply = status(OK);
            reply.body.add("sessionData", store.sessionData(flow.user));
            JsonArray users = new JsonArray();
            users.add(flow.user);
            reply.body.add("userNames", users);
        } else {
            reply = status(INCOMPLETE);
            reply.body.add("authSequences", sequences(c, flow));
        }
        reply.body.addProperty("id", flow.id);
        return withMethod(reply, done);
    }

    /** The open sequences of a flow as method objects; a FIDO method carries a fresh UAF Auth request. */
    private JsonObject sequences(Call c, Flow flow) {
        JsonObject fido = null;
        JsonObject result = new JsonObject();
        for (Map.Entry<String, List<String>> seq : flow.sequences.entrySet()) {
            JsonArray list = new JsonArray();
            boolean possible = true;
            for (String type : seq.getValue()) {
                JsonObject m = methodObject(type, type.equals(SMS) ? "OTP Using SMS"
                        : type.equals(EMAIL) ? "OTP Using Email" : type);
                if (type.equals(FIDO)) {
                    if (fido == null) {
                        fido = fidoMethod(c, flow);
                    }
                    possible = fido != null;
                    m = fido;
                } else {
                    for (String[] own : methods.getOrDefault(flow.user, new ArrayList<>())) {
                        if (own[0].equals(type)) {
                            m.getAsJsonObject("data").addProperty("identifier", own[1]);
                        }
                    }
                }
                list.add(m);
            }
            if (possible) {
                JsonObject s = new JsonObject();
                s.addProperty("reason", "policy");
                s.add("methods", list);
                result.add(seq.getKey(), s);
            }
        }
        return result;
    }

    /** A FIDO method with the UAF Auth request of INIT_AUTH, or null when the server does not know the user. */
    private JsonObject fidoMethod(Call c, Flow flow) {
        if (c.str("message") == null) {
            return null;
        }
        JsonObject body = c.body.deepCopy();
        JsonObject sd = new JsonObject();
        sd.addProperty("userName", flow.user);
        body.add("sessionData", sd);
        Reply init = uaf.initAuth(c.with(body));
        if (!UafOperations.OK.equals(init.body.get("statusCode").getAsString())) {
            return null;
        }
        JsonObject m = methodObject(FIDO, FIDO);
        m.addProperty("state", "PENDING");
        String handle = Store.random(16);
        m.addProperty("statusHandle", handle);
        m.getAsJsonObject("data").add("message", init.body.get("message"));
        Step step = new Step();
        step.flow = flow;
        step.type = FIDO;
        step.name = FIDO;
        steps.put(handle, step);
        return m;
    }

    /** Adds quick sign-in parameters (salt suffix, iterations, key length) for the key used to a FINISH_AUTH message. */
    private String withQuickAuthData(String message) {
        JsonObject msg = decode(message);
        JsonObject server = msg.getAsJsonObject("server");
        String keyID = server.getAsJsonArray("authenticatorsResult").get(0).getAsJsonObject().get("keyID").getAsString();
        String saltSuffix = Store.random(16);
        quick.put(keyID, new String[] {saltSuffix, server.get("appID").getAsString()});
        JsonObject algorithm = new JsonObject();
        algorithm.addProperty("minIterations", QUICK_ITERATIONS);
        JsonObject quickAuthData = new JsonObject();
        quickAuthData.addProperty("saltSuffix", saltSuffix);
        quickAuthData.addProperty("keyLength", QUICK_KEY_LENGTH);
        quickAuthData.add("algorithm", algorithm);
        server.add("quickAuthData", quickAuthData);
        return UafOperations.encode(msg);
    }

    /**
     * Checks an INIT_ADAPTIVE message that is a quick sign-in (a UAF response to the challenge the device derived from
     * the quick data and its clock): the key is the user's, the client time fresh and the challenge the PBKDF2 of it.
     * Returns the completed FIDO method, or null when the message is no (valid) quick sign-in.
     */
    private JsonObject quickSignIn(Call c, Flow flow) {
        JsonObject msg = decode(c.str("message"));
        JsonObject q = msg.has("quickAuthData") && msg.get("quickAuthData").isJsonObject()
                ? msg.getAsJsonObject("quickAuthData") : null;
        if (q == null || str(q, "challenge") == null || str(q, "clientTime") == null || !q.has("algorithm")) {
            return null;
        }
        JsonObject resp = UafOperations.firstMessage(msg);
        Map<Integer, byte[]> tlv = UafOperations.tlv(b64(resp.getAsJsonArray("assertions").get(0).getAsJsonObject()
                .get("assertion").getAsString()));
        String keyID = Base64.getUrlEncoder().withoutPadding().encodeToString(tlv.get(UafOperations.TAG_KEYID));
        Store.Registration r = store.byKey(new String(tlv.get(UafOperations.TAG_AAID), StandardCharsets.US_ASCII), keyID);
        String[] given = quick.get(keyID);
        JsonObject fc = JsonParser.parseString(new String(b64(resp.get("fcParams").getAsString()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        long clientTime = Long.parseLong(str(q, "clientTime"));
        if (r == null || given == null || !r.user.equals(flow.user)
                || Math.abs(System.currentTimeMillis() - clientTime) > QUICK_LIFETIME_MILLIS
                || !str(q, "challenge").equals(str(fc, "challenge"))) {
            return null;
        }
        int iterations = Integer.parseInt(str(q.getAsJsonObject("algorithm"), "iterations"));
        if (iterations < QUICK_ITERATIONS || !quickChallenge(clientTime, keyID, given[1], given[0], iterations)
                .equals(str(q, "challenge"))) {
            return null;
        }
        r.lastUsedTimeStamp = System.currentTimeMillis();
        JsonObject done = methodObject(FIDO, FIDO);
        done.addProperty("state", "SUCCEEDED");
        return done;
    }

    /** PBKDF2-HMAC-SHA256 of the client time, salted with SHA-256(keyID | appID | salt suffix), base64url. */
    private static String quickChallenge(long clientTime, String keyID, String appID, String saltSuffix, int iterations) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update((keyID + appID).getBytes(StandardCharsets.UTF_8));
            byte[] salt = sha256.digest(b64(saltSuffix));
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                    new PBEKeySpec(String.valueOf(clientTime).toCharArray(), salt, iterations, QUICK_KEY_LENGTH)).getEncoded();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject decode(String message) {
        try {
            return JsonParser.parseString(new String(b64(message), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static byte[] b64(String s) {
        return Base64.getUrlDecoder().decode(s.trim().replace('+', '-').replace('/', '_').replace("\n", "").replace("=", ""));
    }

    private static JsonObject methodObject(String type, String name) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        if (name != null) {
            m.addProperty("name", name);
        }
        m.add("data", new JsonObject());
        return m;
    }

    private static Reply status(int statusCode) {
        Reply r = new Reply();
        r.body.addProperty("statusCode", statusCode);
        return r;
    }

    private static Reply withMethod(Reply reply, JsonObject method) {
        reply.body.add("method", method);
        return reply;
    }

    /** The object member {@code name} of {@code o}, or an empty object. */
    private static JsonObject obj(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonObject() ? o.getAsJsonObject(name) : new JsonObject();
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
    }
}
