package com.dorrotro.android.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import fidoserver.FidoServer;

/** The relying party's side: it hands the app's messages for user alice to the FIDO server and back. */
public final class RelyingParty {
    private RelyingParty() {
    }

    /** Sends one request to the FIDO server; returns its JSON reply. */
    public static JsonObject send(FidoServer server, String operation, String message) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("operation", operation);
        body.addProperty("message", message);
        body.addProperty("userName", "alice");
        // Every request names the user alice, so all operations sent this way act on the same
        // account.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/fido").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A non-2xx reply makes getInputStream throw an IOException, so server errors reach the
        // caller as exceptions, not as JSON.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
