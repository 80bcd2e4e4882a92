/*
 * Checks the pending-auths fragment end to end. The test user first registers a PIN authenticator
 * through an OOB registration message. Three authentication sessions are then issued: two tied to
 * this device and this app, and one to another device. With currentDeviceOnly set, the fragment
 * must list only the two, approve one with the PIN, reject the other, and leave the third
 * untouched. await answers screens until a condition holds, and texts gathers the visible text the
 * assertions match against.
 */
package com.dorrotro.android.client.appsdk_plus.pending_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.host.Person;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;


@RunWith(RobolectricTestRunner.class)
public class PendingAuthsFragmentTest {
    private FidoServer server;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AndroidKeyStoreProvider.install();
        new AppHost(); // the app is installed and signed, as on a device
        server = FidoServer.start(0);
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
        // Gives every screen the PIN and gives up after 60 seconds.
        Background.answerScreens(what, condition, 60000, screen -> Person.answer(screen, "258369"));
    }

    /**
     * Walks the view tree depth first and adds each visible TextView's text to out, which it
     * returns so calls can be chained.
     */
    private static List<String> texts(View v, List<String> out) {
        // isShown excludes views that are hidden or inside a hidden parent, so hidden rows do not
        // count.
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
    public void listsThisDevicesPendingAuthsApprovesOneWithThePinRejectsTheOther() {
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
        // The device ID the server stored for the registration, which the sessions below are
        // pinned to.
        String deviceId = server.store.registrations("alice").get(0).deviceId;
        // sessions of hers wait for her approval on this device (one for a payment), another on another device
        OobOperations.Session pay = oob.issue("a", "alice");
        OobOperations.Session signIn = oob.issue("a", "alice");
        OobOperations.Session elsewhere = oob.issue("a", "alice");
        pay.text = "Pay 10 EUR";
        // Sessions carrying this device ID and this app's name as "android:" plus the package name
        // are the ones expected in the list.
        for (OobOperations.Session s : List.of(pay, signIn)) {
            s.deviceId = deviceId;
            s.appName = "android:" + RuntimeEnvironment.getApplication().getPackageName();
        }
        elsewhere.deviceId = "another-device";

        SessionData session = new SessionData();
        session.put("userName", "alice");
        HashMap<String, String> extras = new HashMap<>();
        // Restricts the list to this device, so the session sent elsewhere must not appear.
        extras.put("currentDeviceOnly", "true");
        AppSDKPlus sdk = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg",
                server.url() + "/fido/auth", null, false), RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = sdk.getPendingAuthsFragment(activity, session, extras);
        // commitNow creates the fragment's view at once, so requireView cannot fail on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.requireView();

        // Rows arrive asynchronously from the server, so the test polls until the payment row
        // shows.
        await("the pending requests", () -> texts(root, new ArrayList<>()).contains("Transaction: Pay 10 EUR"));
        List<String> shown = texts(root, new ArrayList<>());
        String sentTo = "Sent to " + server.store.registrations("alice").get(0).deviceInfo;
        // The payment is listed before the sign-in request, and no other request rows appear.
        assertEquals(shown.toString(), List.of("Transaction: Pay 10 EUR", "Request to sign in"),
                shown.stream().filter(t -> t.startsWith("Transaction") || t.startsWith("Request")).toList());
        // Both rows show a remaining time between 4 min 0 sec and 4 min 59 sec.
        assertEquals(shown.toString(), 2, shown.stream().filter(t -> t.matches("Remaining time: 4 min \\d+ sec"))
                .count());
        // Each row names the device info registered for this device.
        assertEquals(shown.toString(), 2, shown.stream().filter(sentTo::equals).count());

        // findViewById returns the first match in the tree, which is the top row's button.
        root.findViewById(R.id.approve_button).performClick(); // the payment's
        await("the approved payment", () -> !texts(root, new ArrayList<>()).contains("Transaction: Pay 10 EUR"));
        // Approval completes the session on the server for this user.
        assertEquals("DONE", pay.state);
        assertEquals("alice", pay.user);

        // Only the sign-in row is left, so this rejects it.
        root.findViewById(R.id.reject_button).performClick();
        await("the emptied list", () -> root.findViewById(R.id.empty_text).isShown());
        assertEquals("CANCELED", signIn.state);
        // The session sent to another device is never shown or touched.
        assertEquals("ISSUED", elsewhere.state);
    }
}
