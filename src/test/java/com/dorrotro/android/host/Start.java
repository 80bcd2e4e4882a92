package com.dorrotro.android.host;

import fidoserver.FidoServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric and delivers one intent to an entry activity.
 * <pre>Start &lt;entry activity&gt; &lt;extras.json&gt; [port]</pre>
 * The entry is an activity the manifest declares (e.g. PassportSDKIntentActivity, MfacIntentActivity, AsmActivity,
 * OOBHandlerActivity); extras.json is a JSON object of intent extras (see {@link AppHost#intent}). With a port, the
 * FIDO server stand-in starts in this process on 127.0.0.1:port (0 picks a free port) and each "{server}" in the
 * extras file becomes its URL. It prints the result code and extras when the entry activity finishes, or the
 * activity the app waits on and the texts of that screen.
 * System properties: host.timeout (ms, default 120000), host.quiet (ms without progress that counts as waiting on a
 * screen, default 5000).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Start <entry activity> <extras.json> [port]");
            System.exit(2);
        }
        // The extras file is read before any server starts, so a missing file fails without
        // opening a port.
        String extras = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        FidoServer server = null;
        if (args.length > 2) {
            server = FidoServer.start(Integer.parseInt(args[2]));
            // Every literal "{server}" is replaced; with port 0 the URL carries whichever free
            // port was picked.
            extras = extras.replace("{server}", server.url());
            System.out.println("FIDO server stand-in at " + server.url());
        }
        // HostRun reads the entry and the extras back from these system properties, so both must
        // be set before runClasses.
        System.setProperty(HostRun.ENTRY, args[0]);
        System.setProperty(HostRun.EXTRAS, extras);
        // A value given on the command line is kept; only an unset property becomes false.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(HostRun.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        if (server != null) {
            server.stop();
        }
        System.out.flush();
        // Exit status is 0 only when HostRun passed, 1 otherwise; the usage error above exits with
        // 2.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
