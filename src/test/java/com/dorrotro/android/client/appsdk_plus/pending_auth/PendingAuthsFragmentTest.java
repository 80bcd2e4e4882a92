package com.dorrotro.android.client.appsdk_plus.pending_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.host.Person;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;
import fidoserver.OobOperations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;


@RunWith(RobolectricTestRunner.class)
public class PendingAuthsFragmentTest {
    private FidoServer server;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The rawData of the pending authentication the server lists, or null for none. */
    private volatile Supplier<String> listed = () -> null;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        String[][] singletons = {{"com.dorrotro.android.client.appsdk.AppSDKFactory", "instances"},
                {"com.dorrotro.android.client.asm.core.uaf.AsmFactory", "asmInstance"},
                {"com.garletra.android.framework.service.Mfac", "mFido"},
                {"com.dorrotro.android.uaf.framework.service.AuthenticatorManager", "instance"}};
        for (String[] s : singletons) { // left behind by an earlier test in this JVM
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            if (f.get(null) instanceof Map) {
                ((Map<?, ?>) f.get(null)).clear();
            } else {
                f.set(null, null);
            }
        }
        AppUtils.setSignature((android.content.pm.Signature) null);
        AndroidKeyStoreProvider.install();
        new AppHost(); // the app is installed and signed, as on a device
        server = FidoServer.start(0);
        server.on("LIST_OOB_AUTH", c -> {
            calls.add("LIST_OOB_AUTH device=" + c.body.has("device"));
            JsonArray list = new JsonArray();
            String rawData = listed.get();
            if (rawData != null) {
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
        // as the app does before OOB messages come in
        OobReceiver.instance().setAppSDK2(new AppSDK2(RuntimeEnvironment.getApplication())
                .addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Idles the main looper until {@code condition}; builds each screen the app starts: picks PIN, enters the PIN. */
    private static void await(String what, BooleanSupplier condition) {
        Background.answerScreens(what, condition, 60000, screen -> Person.answer(screen, "258369"));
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
        String rawData = server.url() + "/fido/auth|a|" + b64("{\"id\":\"oob-1\"}");
        listed = () -> calls.contains("CANCEL_OOB_AUTH nnl-1") ? null : rawData;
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

    @Test
    public void approvesAPendingAuthWithThePin() {
        // alice registered the PIN authenticator on this device
        OobOperations oob = OobOperations.of(server);
        OobOperations.Session reg = oob.issue("r", "alice");
        List<ResultType> results = new CopyOnWriteArrayList<>();
        OobReceiver.instance().processMessage(ActivityProxy.createFromAppContext(RuntimeEnvironment.getApplication(), true),
                server.url() + "/fido|r|" + reg.oobData, new OobReceiver.ICompletionListener() {
                    @Override
                    public void onComplete(ActivityProxy activity, ResultType result, String refID, AppSDK2.Operation operation) {
                        results.add(result);
                    }
                });
        await("the registration", () -> !results.isEmpty());
        assertEquals(List.of(ResultType.SUCCESS), results);
        assertEquals(1, server.store.registrations("alice").size());
        // another session of hers waits for her approval
        OobOperations.Session auth = oob.issue("a", "alice");
        listed = () -> "DONE".equals(auth.state) ? null : server.url() + "/fido|a|" + auth.oobData;

        SessionData session = new SessionData();
        session.put("userName", "alice");
        AppSDKPlus sdk = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg",
                server.url() + "/fido/auth", null, false), RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = sdk.getPendingAuthsFragment(activity, session, new HashMap<>());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.requireView();
        await("the pending request", () -> texts(root, new ArrayList<>()).contains("Transaction: Pay 10 EUR"));

        root.findViewById(R.id.approve_button).performClick();
        await("the emptied list", () -> root.findViewById(R.id.empty_text).isShown());
        assertEquals("DONE", auth.state);
        assertEquals("alice", auth.user);
    }
}
