/*
 * Checks the registration fragment from AppSDKPlus, which lists the modalities the server's policy
 * allows, each row with a title and a switch. Switching PIN on runs a registration through the PIN
 * pad under the name given in the extras. Leaving the pad with Back reports CANCELED, and
 * switching the modality off deregisters it. await drives the app's screens, using the leavePinPad
 * flag to choose between leaving the pad and answering it. modality finds a row's switch by its
 * title.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.asm.authui.pin.PINActivity;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.host.Person;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FidoRegisterFragmentTest {
    private FidoServer server;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset(); // a new install: no singletons, signature or keys left from another test
        AndroidKeyStoreProvider.install();
        new AppHost(); // the app is installed and signed, as on a device
        server = FidoServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheModalitiesTheServerPolicyAllows() {
        SessionData session = new SessionData();
        session.put("userName", "alice");
        AppSDKPlus sdk = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg",
                server.url() + "/fido/auth", null, false), RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With no extras, the fragment falls back to its defaults.
        Fragment fragment = sdk.getRegistrationFragment(activity, session, new HashMap<>());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ViewGroup list = fragment.requireView().findViewById(R.id.ll_list);

        // The list fills after the fragment has heard from the server, so the test idles for up to
        // 30 seconds until a row exists.
        assertTrue("no modality shown", Background.idleUntil(() -> list.getChildCount() > 0, 30000));
        View item = list.getChildAt(0);
        TextView title = item.findViewById(R.id.tv_modality_title);
        assertTrue(title != null && title.getText().length() > 0);
    }

    /** The user leaves the PIN pad with Back instead of entering the PIN. */
    private static volatile boolean leavePinPad;

    /** Idles the main looper until {@code condition}; builds each screen the app starts and enters the PIN on a PIN pad. */
    private static void await(String what, BooleanSupplier condition) {
        Background.answerScreens(what, condition, 60000, screen -> {
            // Back is pressed before Person.answer runs, so the pad is left instead of answered.
            if (screen instanceof PINActivity && leavePinPad) {
                screen.onBackPressed();
            }
            Person.answer(screen, "258369");
        });
    }

    /** The switch of the modality titled {@code title}, or null. */
    private static CompoundButton modality(ViewGroup list, String title) {
        // Scans rows in order and returns null while no row carries the title, which lets await
        // conditions poll for it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // contentEquals compares against any CharSequence, styled text included.
            if (title.contentEquals(((TextView) item.findViewById(R.id.tv_modality_title)).getText())) {
                return item.findViewById(R.id.switch_btn_reg_dereg);
            }
        }
        return null;
    }

    @Test
    public void addsThePinModalityUnderTheGivenNameAndRemovesIt() {
        SessionData session = new SessionData();
        session.put("userName", "alice");
        HashMap<String, String> extras = new HashMap<>();
        // This name must end up as the authenticatorName the server stores.
        extras.put("registrationName", "My PIN");
        AppSDKPlus sdk = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg",
                server.url() + "/fido/auth", null, false), RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The cast gives access to the controller for setting the listener.
        BaseFidoRegFragment fragment = (BaseFidoRegFragment) sdk.getRegistrationFragment(activity, session, extras);
        List<String> heard = new CopyOnWriteArrayList<>();
        // The listener is set before the fragment is added and starts loading.
        fragment.getController().setListener(new IFidoRegistrationListener() {
            @Override
            public void onRegisterCompleted(AuthenticationData authenticationData) {
                heard.add("registered");
            }

            @Override
            public void onRegisterFailed(ResultType resultType) {
                heard.add("register failed " + resultType);
            }

            @Override
            public void onDeregisterFailed(ResultType resultType) {
                heard.add("deregister failed " + resultType);
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ViewGroup list = fragment.requireView().findViewById(R.id.ll_list);
        await("the PIN modality", () -> modality(list, "PIN") != null);
        // The PIN modality starts switched off, with nothing registered.
        assertTrue(!modality(list, "PIN").isChecked());

        // the user leaves the PIN pad: the registration fails
        leavePinPad = true;
        modality(list, "PIN").performClick();
        await("the failure", () -> !heard.isEmpty());
        // Exactly one callback arrives, a CANCELED failure, and nothing reaches the server.
        assertEquals(List.of("register failed " + ResultType.CANCELED), heard);
        assertTrue(server.store.registrations("alice").isEmpty());

        // The flag and the recorded callbacks are reset so the next attempt is judged on its own.
        leavePinPad = false;
        heard.clear();
        modality(list, "PIN").performClick();
        await("the registration", () -> !heard.isEmpty());
        assertEquals(List.of("registered"), heard);
        assertEquals("My PIN", server.store.registrations("alice").get(0).authenticatorName);

        // the server's policy disallows the registered PIN: the list shows it switched on; switching it off removes it
        await("the PIN switched on", () -> modality(list, "PIN") != null && modality(list, "PIN").isChecked());
        modality(list, "PIN").performClick();
        // Switching the row off removes the registration from the server.
        await("the removal", () -> server.store.registrations("alice").isEmpty());
        await("the PIN switched off", () -> modality(list, "PIN") != null && !modality(list, "PIN").isChecked());
        // A successful removal adds nothing, since the listener here has no success callback for
        // deregistration.
        assertEquals(List.of("registered"), heard);
    }
}
