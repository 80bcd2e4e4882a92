/*
 * Checks AppSDKPlus's registration listing, renaming, deletion, authentication and user-data calls
 * against the FIDO server. Each case checks three things: the server's store, the result type each
 * call publishes to OperationResultListener observers, and the key IDs UserDataCache keeps. setUp
 * builds the SDK on the server's reg and auth URLs, sets the active user, and records every
 * observed result type in seen. tearDown undoes the static parts. passport registers or
 * authenticates through PassportSDKIntentActivity with the PIN pad tapped. background runs calls
 * that must stay off the main thread while still pumping the main looper.
 */
package com.dorrotro.android.client.appsdk_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrotro.android.client.appsdk_plus.OperationResultListener.ListenerOperationType;
import com.dorrotro.android.client.asm.authui.pin.PINActivity;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.passportsdksvc.PassportSDKIntentActivity;

import com.dorrotro.android.client.utils.FreshProcess;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;
import fidoserver.Store;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** AppSDKPlus's server calls against the FIDO server stand-in, and the results its listeners get. */
@RunWith(RobolectricTestRunner.class)
public class AppSDKPlusTest {
    private FidoServer server;
    private Context context;
    private AppSDKPlus api;
    private SessionData alice;
    /**
     * Added to OperationResultListener's static instances in setUp and removed in tearDown, so no
     * test's observer outlives it.
     */
    private final OperationResultObserver observer = new OperationResultObserver();
    /**
     * Result types in delivery order; last reads the newest.
     */
    private final List<ListenerOperationType> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        FreshProcess.reset();
        server = FidoServer.start(0);
        context = RuntimeEnvironment.getApplication();
        api = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg", server.url() + "/fido/auth", null, false), context);
        alice = new SessionData();
        alice.put("userName", "alice");
        // Static, so tearDown sets it back to null.
        AppSDKPlus.setActiveUser("alice");
        // observeForever needs no lifecycle owner. Deliveries happen only when the main looper
        // runs, which is why last idles it first.
        observer.getLiveData().observeForever(r -> seen.add(r.type));
        OperationResultListener.addInstance(observer);
    }

    @After
    public void tearDown() {
        OperationResultListener.removeInstance(observer);
        AppSDKPlus.setActiveUser(null);
        server.stop();
    }

    /** Runs a UAF operation for alice by intent, the PIN pad answered as a person would. */
    private void passport(String method) {
        String params = "{\"method\":\"" + method + "\",\"sessionData\":{\"userName\":\"alice\"},\"regServerURL\":\""
                + server.url() + "/fido/reg\",\"authServerURL\":\"" + server.url() + "/fido/auth\"}";
        AppHost host = new AppHost();
        // Whenever the PIN pad is on screen, taps each digit in turn, since split("") yields one
        // string per character, and then OK.
        host.onScreen(PINActivity.class, a -> {
            for (String digit : "258369".split("")) {
                host.tap(digit);
            }
            host.tap("OK");
        });
        host.start(new Intent(context, PassportSDKIntentActivity.class).putExtra(PassportSDKIntentActivity.PASSPORT_SDK_PARAMS, params));
        // Waits up to 60 seconds; describe() gives the host's state as the failure message.
        assertTrue(host.describe(), host.runUntilFinished(60000));
        assertTrue(host.describe(), host.resultData().getStringExtra("message").contains("SUCCESS"));
    }

    /** Runs an SDK call off the main thread, as the SDK asks, while the main looper runs. */
    private static void background(Runnable call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> done = executor.submit(call);
        // The main looper keeps running while the call waits, since the call may need work posted
        // to it.
        while (!done.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        executor.shutdown();
        // Rethrows any failure of the call, wrapped in an ExecutionException, so it fails the
        // test.
        done.get();
    }

    private ListenerOperationType last() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if no result has been seen yet.
        return seen.get(seen.size() - 1);
    }

    @Test
    public void listRenameAndDeleteAllReachListenersAndCache() throws Exception {
        passport("register");
        assertEquals(ListenerOperationType.REG, last());
        Store.Registration reg = server.store.registrations("alice").get(0);
        UserDataCache cache = UserDataCache.getInstance(context);
        assertTrue(cache.getUserData("alice").uafKeyIds.contains(reg.handle));

        List<String> families = new CopyOnWriteArrayList<>();
        // server.on returns the handler each LIST_REG call is handed on to after its
        // protocolFamily is recorded. The one-element array lets the lambda refer to that value,
        // which is only assigned once on returns.
        FidoServer.Operation[] listReg = new FidoServer.Operation[1];
        listReg[0] = server.on("LIST_REG", c -> {
            families.add(c.str("protocolFamily"));
            return listReg[0].handle(c);
        });
        JSONArray list = api.getRegistrations(alice, null);
        assertEquals(1, list.length());
        assertEquals(reg.handle, list.getJSONObject(0).getString("handle"));
        assertEquals(ListenerOperationType.LIST_REG, last());
        // One listing made two server calls, first for the uaf family and then for the web family.
        assertEquals(List.of("uaf", "web"), families);
        // Listing leaves the cached key IDs as they were.
        assertTrue(cache.getUserData("alice").uafKeyIds.contains(reg.handle));

        ActivityProxy proxy = ActivityProxy.createFromActivity(Robolectric.buildActivity(Activity.class).setup().get());
        RegData name = new RegData();
        name.authenticatorName = "Work phone";
        background(() -> api.updateRegistration(proxy, alice, reg.handle, name, null));
        assertEquals("Work phone", server.store.byHandle(reg.handle).authenticatorName);
        assertEquals(ListenerOperationType.RENAME_REG, last());

        background(() -> api.deleteAllRegistrations(proxy, alice, null));
        // Deleting all registrations empties both the server's store for the user and the cached
        // UAF key IDs.
        assertTrue(server.store.registrations("alice").isEmpty());
        assertEquals(ListenerOperationType.DELETE_REG, last());
        assertTrue(cache.getUserData("alice").uafKeyIds.isEmpty());
    }

    @Test
    public void authenticateThenFetchAndPurgeUserData() {
        passport("register");
        passport("authenticate");
        assertEquals(ListenerOperationType.AUTH, last());
        // the device the server saw register is this device
        assertEquals(api.getDeviceId(), server.store.registrations("alice").get(0).deviceId);

        assertTrue(api.fetchUserData(alice).contains("\"userName\":\"alice\""));
        api.purgeUserData(alice);
        // Purging drops the user from the server entirely; it is reported to listeners as
        // DELETE_REG and empties the cache.
        assertFalse(server.store.hasUser("alice"));
        assertEquals(ListenerOperationType.DELETE_REG, last());
        assertTrue(UserDataCache.getInstance(context).getUserData("alice").uafKeyIds.isEmpty());
    }
}
