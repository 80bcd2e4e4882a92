// Stands in for the relying party's FIDO server's OOB operations (a sign-in service): INIT_OOB_*, FINISH_OOB_*, CANCEL_OOB_*, START_OOB_*, STATUS_OOB_*, CANCEL_STATUS_OOB_*, LIST_OOB_AUTH.
package fidoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fidoserver.FidoServer.Call;
import fidoserver.FidoServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * The out-of-band operations. Another session of the user (e.g. a web page showing a QR code) has the server issue
 * OOB data with {@link #issue}; the app that reads it sends INIT_OOB_REG / INIT_OOB_AUTH carrying the OOB data in its
 * message and gets the UAF request of INIT_REG / INIT_AUTH for that session's user, with server.nnlData naming the
 * session; it ends with FINISH_OOB_* (the UAF response, checked by FINISH_REG / FINISH_AUTH) or CANCEL_OOB_*
 * (nnlData). The issuing session reads the outcome with {@link #session} (STATUS_OOB_*) or cancels it
 * (CANCEL_STATUS_OOB_*); LIST_OOB_AUTH lists the user's authentications still waiting.
 */
public final class OobOperations {
    static final String CANCELED = "4450";
    static final String INCOMPLETE = "4005";
    static final String PENDING = "4004";
    /** How long issued OOB data stays listed as waiting. */
    static final long LIFETIME_MS = 5 * 60 * 1000;

    /** An OOB operation the server issued. */
    public static final class Session {
        /** "r" (registration) or "a" (authentication), as in the OOB message */
        public final String operation;
        /** The OOB data the QR code, link or push message carries */
        public final String oobData;
        public final String oobRefId;
        /** The user: the one the session is for, or the one who signed in */
        public volatile String user;
        /** ISSUED, STARTED, DONE or CANCELED */
        public volatile String state = "ISSUED";
        String serverData;
        /** The device that read the OOB data (its INIT_OOB_* message's device) */
        volatile JsonObject device;
        /** What the authentication is for (START_OOB_AUTH's transaction.text), or null */
        public volatile String text;
        /** The device and app it is meant for (START_OOB_AUTH's device.id and app.name), or null */
        public volatile String deviceId;
        public volatile String appName;
        /** When it stops being listed (ms since the epoch) */
        public final long expires = System.currentTimeMillis() + LIFETIME_MS;

        Session(String operation, String user, String oobRefId) {
            this.operation = operation;
            this.user = user;
            this.oobData = Store.random(24);
            this.oobRefId = oobRefId != null ? oobRefId : Store.random(12);
        }
    }

    private final FidoServer server;
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    private OobOperations(FidoServer server) {
        this.server = server;
    }

    static OobOperations install(FidoServer server) {
        OobOperations ops = new OobOperations(server);
        server.on("INIT_OOB_REG", c -> ops.init(c, "r", "INIT_REG"));
        server.on("INIT_OOB_AUTH", c -> ops.init(c, "a", "INIT_AUTH"));
        server.on("FINISH_OOB_REG", c -> ops.finish(c, "FINISH_REG"));
        server.on("FINISH_OOB_AUTH", c -> ops.finish(c, "FINISH_AUTH"));
        server.on("CANCEL_OOB_REG", c -> ops.cancel(ops.byData(c.str("nnlData"))));
        server.on("CANCEL_OOB_AUTH", c -> ops.cancel(ops.byData(c.str("nnlData"))));
        server.on("CANCEL_STATUS_OOB_REG", c -> ops.cancel(ops.session(c.str("oobStatusHandle"))));
        server.on("CANCEL_STATUS_OOB_AUTH", c -> ops.cancel(ops.session(c.str("oobStatusHandle"))));
        server.on("LIST_OOB_AUTH", ops::list);
        server.on("START_OOB_REG", c -> ops.start(c, "r"));
        server.on("START_OOB_AUTH", c -> ops.start(c, "a"));
        server.on("STATUS_OOB_REG", ops::status);
        server.on("STATUS_OOB_AUTH", ops::status);
        return ops;
    }

    /** The OOB operations of {@code server}. */
    public static OobOperations of(FidoServer server) {
        return server.oob;
    }

    /** Issues OOB data for a registration ("r") or authentication ("a") of {@code user} (null: any user). */
    public synchronized Session issue(String operation, String user) {
        Session s = new Session(operation, user, null);
        sessions.put(s.oobData, s);
        return s;
    }

    /** The OOB operation of {@code oobRefId}, or null. */
    public synchronized Session session(String oobRefId) {
        for (Session s : sessions.values()) {
            if (s.oobRefId.equals(oobRefId)) {
                return s;
            }
        }
        return null;
    }

    private synchronized Session byData(String oobData) {
        return oobData == null ? null : sessions.get(oobData);
    }

    // ---- operations

    private Reply init(Call c, String operation, String uafOperation) {
        JsonObject msg = decode(c.str("message"));
        // <r|a>|<OOBData> or <serverURL>|<r|a>|<OOBData>[|<oobRefId>]
        String[] fields = msg.has("oobData") ? msg.get("oobData").getAsString().split("\\|") : new String[0];
        Session s = fields.length < 2 ? null : byData(fields.length == 2 ? fields[1] : fields[2]);
        if (s == null || !s.operation.equals(operation)) {
            return Reply.status(UafOperations.REQUEST_INVALID);
        }
        if (s.state.equals("CANCELED")) {
            return Reply.status(CANCELED);
        }
        JsonObject body = c.body.deepCopy();
        if (s.user != null) {
            body.addProperty("userName", s.user);
        }
        Reply reply = server.operations.get(uafOperation).handle(c.with(body));
        if (!reply.body.has("message")) {
            return reply;
        }
        JsonObject serverMsg = decode(reply.body.get("message").getAsString());
        JsonObject request = UafOperations.firstMessage(serverMsg);
        s.serverData = request.getAsJsonObject("header").get("serverData").getAsString();
        s.device = msg.has("device") && msg.get("device").isJsonObject() ? msg.getAsJsonObject("device") : new JsonObject();
        s.state = "STARTED";
        serverMsg.addProperty("operation", "INIT_OOB_" + (operation.equals("r") ? "REG" : "AUTH"));
        serverMsg.getAsJsonObject("server").addProperty("nnlData", s.oobData);
        serverMsg.addProperty("oobRefId", s.oobRefId);
        reply.body.addProperty("message", UafOperations.encode(serverMsg));
        return reply;
    }

    private Reply finish(Call c, String uafOperation) {
        JsonObject msg = decode(c.str("message"));
        JsonElement echoed = msg.get("server");
        Session s = echoed != null && echoed.isJsonObject() && echoed.getAsJsonObject().has("nnlData")
                ? byData(echoed.getAsJsonObject().get("nnlData").getAsString()) : null;
        if (s == null || !s.state.equals("STARTED")) {
            return Reply.status(UafOperations.REQUEST_INVALID);
        }
        Reply done = server.operations.get(uafOperation).handle(c);
        if (!UafOperations.OK.equals(done.body.get("statusCode").getAsString())) {
            return done;
        }
        JsonObject signedIn = done.body.getAsJsonObject("sessionData");
        s.user = signedIn.get("userName").getAsString();
        s.state = "DONE";
        JsonObject result = new JsonObject();
        result.addProperty("version", "1.0");
        result.addProperty("operation", uafOperation.replace("FINISH_", "FINISH_OOB_"));
        result.addProperty("protocol", msg.get("protocol").getAsString());
        result.addProperty("userName", s.user);
        JsonObject info = done.body.getAsJsonObject("additionalInfo");
        info.addProperty("oobRefId", s.oobRefId);
        Reply reply = Reply.status(UafOperations.OK);
        reply.body.addProperty("message", UafOperations.encode(result));
        reply.body.add("additionalInfo", info);
        return reply;
    }

    /**
     * START_OOB_*: this session (e.g. a web page, or the app showing a QR code) has OOB data issued for another device:
     * a registration of the signed-in user, or a sign-in of whoever reads it (the device and app it is meant for, and
     * its transaction text, when sent); answers the QR code and its raw data, with the oobRefId (the caller's, when it
     * sent one) as the handle of STATUS_OOB_*.
     */
    private Reply start(Call c, String operation) {
        String user = server.store.sessionUser(c.session("session"));
        if (operation.equals("r") && user == null) {
            return Reply.status(UafOperations.USER_NOT_FOUND);
        }
        Session s = new Session(operation, user, c.str("oobRefId"));
        s.text = member(c, "transaction", "text");
        s.deviceId = member(c, "device", "id");
        s.appName = member(c, "app", "name");
        synchronized (this) {
            sessions.put(s.oobData, s);
        }
        String rawData = rawData(s);
        JsonObject qrCode = new JsonObject();
        // In this stub, qrImage is a plain bitmap of rawData's bits drawn by png, not a QR code
        // symbol, so a QR scanner reads nothing from it; a client of this stub has to use rawData
        // instead.
        qrCode.addProperty("qrImage", Base64.getEncoder().encodeToString(png(rawData)));
        JsonObject modeResult = new JsonObject();
        modeResult.add("qrCode", qrCode);
        modeResult.addProperty("rawData", rawData);
        Reply reply = Reply.status(UafOperations.OK);
        reply.body.addProperty("oobStatusHandle", s.oobRefId);
        reply.body.add("modeResult", modeResult);
        return reply;
    }

    /**
     * STATUS_OOB_*: 4004 while no device has read the OOB data, 4005 (with that device) while it works on it, 4000
     * once its FINISH_OOB_* succeeded (a sign-in opens a session here for the user who signed in), 4450 canceled.
     */
    private Reply status(Call c) {
        Session s = session(c.str("oobStatusHandle"));
        if (s == null) {
            return Reply.status(UafOperations.REQUEST_INVALID);
        }
        switch (s.state) {
            case "ISSUED":
                return Reply.status(PENDING);
            case "CANCELED":
                return Reply.status(CANCELED);
            default:
                break;
        }
        JsonObject info = new JsonObject();
        info.add("device", s.device);
        Reply reply = Reply.status(s.state.equals("DONE") ? UafOperations.OK : INCOMPLETE);
        reply.body.add("additionalInfo", info);
        if (s.state.equals("DONE")) {
            reply.body.addProperty("userName", s.user);
            if (s.operation.equals("a")) {
                reply.body.add("sessionData", server.store.sessionData(s.user));
            }
        }
        return reply;
    }

    /** A PNG of {@code data}: its bits row by row, one black pixel for each 1, on a square. */
    private static byte[] png(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        int side = (int) Math.ceil(Math.sqrt(bytes.length * 8.0));
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_BINARY);
        for (int i = 0; i < side * side; i++) {
            boolean one = i < bytes.length * 8 && (bytes[i / 8] >> (7 - i % 8) & 1) == 1;
            image.setRGB(i % side, i / side, one ? 0xFF000000 : 0xFFFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * LIST_OOB_AUTH: the user's authentications no device has finished or canceled yet, with their raw data, remaining
     * time, transaction text (base64url) and, for one meant for a device the user registered, the push to it; with
     * device.id and app.name (currentDeviceOnly) only those meant for that device and app.
     */
    private synchronized Reply list(Call c) {
        String user = server.uaf.user(c);
        if (!server.store.hasUser(user)) {
            return Reply.status(UafOperations.USER_NOT_FOUND);
        }
        String deviceId = member(c, "device", "id");
        String appName = member(c, "app", "name");
        JsonArray list = new JsonArray();
        for (Session s : sessions.values()) {
            long remaining = s.expires - System.currentTimeMillis();
            if (!s.operation.equals("a") || !user.equals(s.user) || s.state.equals("DONE") || s.state.equals("CANCELED")
                    || remaining <= 0
                    || deviceId != null && !(deviceId.equals(s.deviceId) && Objects.equals(appName, s.appName))) {
                continue;
            }
            JsonObject auth = new JsonObject();
            auth.addProperty("rawData", rawData(s));
            auth.addProperty("remainingTimeMillis", remaining);
            if (s.text != null) {
                JsonObject tx = new JsonObject();
                tx.addProperty("text", Base64.getUrlEncoder().encodeToString(s.text.getBytes(StandardCharsets.UTF_8)));
                auth.add("transaction", tx);
            }
            for (Store.Registration r : server.store.registrations(user)) {
                if (s.deviceId != null && s.deviceId.equals(r.deviceId)) {
                    JsonObject device = new JsonObject();
                    device.addProperty("info", r.deviceInfo);
                    JsonObject push = new JsonObject();
                    push.addProperty("status", UafOperations.OK);
                    push.add("device", device);
                    auth.add("push", push);
                    break;
                }
            }
            list.add(auth);
        }
        Reply reply = Reply.status(UafOperations.OK);
        reply.body.add("pendingAuths", list);
        return reply;
    }

    /** The raw data of the QR code or link: the server's URL, the operation, the OOB data and the oobRefId. */
    private String rawData(Session s) {
        return server.url() + "/fido|" + s.operation + "|" + s.oobData + "|" + s.oobRefId;
    }

    /** The string {@code name} of the request's object {@code object} (e.g. device.id), or null. */
    private static String member(Call c, String object, String name) {
        JsonElement o = c.body.get(object);
        return o != null && o.isJsonObject() && o.getAsJsonObject().has(name)
                ? o.getAsJsonObject().get(name).getAsString() : null;
    }

    /** CANCEL_OOB_* (the session of its nnlData) and CANCEL_STATUS_OOB_* (of its oobStatusHandle). */
    private Reply cancel(Session s) {
        if (s == null) {
            return Reply.status(UafOperations.REQUEST_INVALID);
        }
        s.state = "CANCELED";
        server.store.takePending(s.serverData);
        return Reply.status(UafOperations.OK);
    }

    private static JsonObject decode(String message) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(message.trim()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }
}
