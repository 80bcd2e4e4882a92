package com.dorrotro.android.client.appsdk_plus.pending_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.FreshProcess;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fidoserver.FidoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PendingAuthsFragmentTest {
    private FidoServer server;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        server = FidoServer.start(0);
        String rawData = server.url() + "/fido/auth|a|" + b64("{\"id\":\"oob-1\"}");
        server.on("LIST_OOB_AUTH", c -> {
            calls.add("LIST_OOB_AUTH device=" + c.body.has("device"));
            JsonArray list = new JsonArray();
            if (!calls.contains("CANCEL_OOB_AUTH nnl-1")) {
                JsonObject auth = new JsonObject();
                auth.addProperty("rawData", rawData);
                auth.addProperty("remainingTimeMillis", "125000");
                JsonObject tx = new JsonObject();
                tx.addProperty("text", b64("Pay 10 EUR"));
                auth.add("transaction", tx);
                list.add(auth);
            }
            FidoServer.Reply r = FidoServer.Reply.status("4000");
            r.body.add("pendingAuths", list);
            return r;
        });
        server.on("INIT_OOB_AUTH", c -> {
            calls.add("INIT_OOB_AUTH");
            JsonObject srv = new JsonObject();
            srv.addProperty("nnlData", "nnl-1");
            JsonObject msg = new JsonObject();
            msg.addProperty("version", "1.0");
            msg.addProperty("operation", "INIT_OOB_AUTH");
            msg.add("server", srv);
            FidoServer.Reply r = FidoServer.Reply.status("4000");
            r.body.addProperty("message", b64(msg.toString()));
            return r;
        });
        server.on("CANCEL_OOB_AUTH", c -> {
            calls.add("CANCEL_OOB_AUTH " + c.str("nnlData"));
            return FidoServer.Reply.status("4000");
        });
        // as the app does before OOB messages come in
        OobReceiver.instance().setAppSDK2(new AppSDK2(RuntimeEnvironment.getApplication())
                .addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void listsThisDevicesPendingAuthsAndRejectsOne() {
        SessionData session = new SessionData();
        session.put("userName", "alice");
        HashMap<String, String> extras = new HashMap<>();
        extras.put("currentDeviceOnly", "true");
        AppSDKPlus sdk = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg",
                server.url() + "/fido/auth", null, false), RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = sdk.getPendingAuthsFragment(activity, session, extras);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.requireView();

        await("the pending request", () -> texts(root, new ArrayList<>()).contains("Transaction: Pay 10 EUR"));
        assertTrue(texts(root, new ArrayList<>()).contains("Remaining time: 2 min 5 sec"));
        assertEquals("LIST_OOB_AUTH device=true", calls.get(0));

        root.findViewById(R.id.reject_button).performClick();
        await("the emptied list", () -> root.findViewById(R.id.empty_text).isShown());
        assertTrue(calls.toString(), calls.contains("INIT_OOB_AUTH") && calls.contains("CANCEL_OOB_AUTH nnl-1"));
    }
}
