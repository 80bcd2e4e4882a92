// Stands in for the relying party's FIDO server (a sign-in service): a small HTTP server the app's REST client talks to.
package fidoserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The FIDO server on 127.0.0.1: every POST carries a JSON request whose "operation" picks the handler
 * (INIT_REG, FINISH_REG, INIT_AUTH, FINISH_AUTH, LIST_REG, DELETE_REG, UPDATE_REG, FETCH_USER_DATA, PURGE_USER_DATA;
 * later operations are added with {@link #on(String, Operation)}); a GET with "nnlMessage" is an OpenID Connect
 * authorization request carrying INIT_AUTH; a GET of {@link #FACETS_PATH} gives the trusted facets of the AppID.
 * URLs are built from the Host of each request, so the server has no fixed address.
 * <pre>java fidoserver.FidoServer &lt;port&gt;</pre>
 */
public final class FidoServer {
    /** Path of the AppID URL, which serves the trusted-facets list. */
    public static final String FACETS_PATH = "/fido/facets";

    /** One server operation. */
    public interface Operation {
        Reply handle(Call call);
    }

    /** A request as the operations see it. */
    public static final class Call {
        public final JsonObject body;
        /** Request headers, names in lower case. */
        public final Map<String, String> headers;
        /** Query parameters of a GET (the OpenID Connect authorization request), else empty. */
        public final Map<String, String> query;
        /** The AppID URL as the client reaches this server. */
        public final String appId;

        Call(JsonObject body, Map<String, String> headers, Map<String, String> query, String appId) {
            this.body = body;
            this.headers = headers;
            this.query = query;
            this.appId = appId;
        }

        /** The same client's call with another body. */
        Call with(JsonObject body) {
            return new Call(body, headers, query, appId);
        }

        /** The string member {@code name} of the body, or null. */
        public String str(String name) {
            return body.has(name) && body.get(name).isJsonPrimitive() ? body.get(name).getAsString() : null;
        }

        /** The session data the client sent, in the body (JSON session) or as headers. */
        public String session(String key) {
            JsonObject sd = body.has("sessionData") && body.get("sessionData").isJsonObject()
                    ? body.getAsJsonObject("sessionData") : null;
            if (sd != null && sd.has(key)) {
                return sd.get(key).getAsString();
            }
            return headers.get(key.toLowerCase());
        }
    }

    /** A reply: the HTTP status, the JSON body and extra headers. */
    public static final class Reply {
        public int httpStatus = 200;
        public final JsonObject body = new JsonObject();
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply status(String statusCode) {
            Reply r = new Reply();
            r.body.addProperty("statusCode", statusCode);
            return r;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    final Map<String, Operation> operations = new ConcurrentHashMap<>();
    public final Store store = new Store();
    final UafOperations uaf;
    final AdaptiveOperations adaptive;
    final OobOperations oob;

    private FidoServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fido-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        uaf = UafOperations.install(this);
        adaptive = AdaptiveOperations.install(this);
        oob = OobOperations.install(this);
    }

    /** Starts a server on 127.0.0.1:{@code port} (0: a free port). */
    public static FidoServer start(int port) throws IOException {
        FidoServer server = new FidoServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        FidoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("FIDO server stand-in listening at " + server.url());
    }

    /** Adds or replaces the handler of a server operation; returns the handler it replaces, or null. */
    public Operation on(String operation, Operation handler) {
        return operations.put(operation, handler);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), String.join(",", h.getValue()));
            }
            String host = headers.getOrDefault("host", "127.0.0.1:" + port());
            String appId = "http://" + host + FACETS_PATH;
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

            if ("GET".equals(ex.getRequestMethod()) && path.equals(FACETS_PATH)) {
                send(ex, 200, "application/fido.trusted-apps+json", store.trustedFacets().toString(), null);
                return;
            }

            JsonObject body;
            if ("GET".equals(ex.getRequestMethod()) && query.containsKey("nnlMessage")) {
                body = JsonParser.parseString(query.get("nnlMessage")).getAsJsonObject();
            } else if ("POST".equals(ex.getRequestMethod())) {
                body = JsonParser.parseString(read(ex.getRequestBody())).getAsJsonObject();
            } else {
                send(ex, 404, "text/plain", "not found", null);
                return;
            }

            Call call = new Call(body, headers, query, appId);
            String name = call.str("operation");
            Operation op = name == null ? null : operations.get(name);
            Reply reply;
            if (op == null) {
                reply = Reply.status(UafOperations.BAD_REQUEST);
                reply.httpStatus = 400;
            } else {
                try {
                    reply = op.handle(call);
                } catch (RuntimeException e) {
                    // a request the server can't read
                    reply = Reply.status(UafOperations.BAD_REQUEST);
                    reply.httpStatus = 400;
                    reply.body.addProperty("message", String.valueOf(e.getMessage()));
                }
            }
            if (body.has("id")) {
                reply.body.add("id", body.get("id"));
            }
            send(ex, reply.httpStatus, "application/json; charset=UTF-8", reply.body.toString(), reply.headers);
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", "{\"statusCode\":\"" + UafOperations.BAD_REQUEST + "\"}", null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text, Map<String, String> headers)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
