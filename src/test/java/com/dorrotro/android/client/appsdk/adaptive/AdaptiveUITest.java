/*
 * Drives AdaptiveUI's sign-in, transaction, QR sign-in, and method registration and removal flows
 * end to end under Robolectric. A FidoServer and its AdaptiveOperations helper hold each user's
 * policy, methods and sent codes. Every blocking SDK call goes through run, which submits it to a
 * one-thread executor. Meanwhile the test thread starts the worker activity the proxy requests,
 * lets an AppHost drive it, and hands each OTP or QR dialog the next queued dialogActions entry.
 * Per-screen behaviour comes from the screens map, which setUp seeds with a PIN handler and tests
 * may override. Tests then check the AdaptiveResult, the server's store, and that every queued
 * dialog action was used.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AdaptiveAuthActivity;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AuthenticationController;
import com.dorrotro.android.client.appsdk.adaptive.authenticate.AuthenticationViewModel;
import com.dorrotro.android.client.appsdk.adaptive.suggest.SuggestRegistrationActivity;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener.ListenerOperationType;
import com.dorrotro.android.client.appsdk_plus.OperationResultObserver;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.UserDataCache;
import com.dorrotro.android.client.asm.authui.pin.PINActivity;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.host.AppHost;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fidoserver.AdaptiveOperations;
import fidoserver.FidoServer;
import fidoserver.OobOperations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import androidkeystore.AndroidKeyStoreProvider;

/** Adaptive sign-in, transaction and method set-up through AdaptiveUI against the FIDO server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveUITest {
    /**
     * Number given to every SMS method; typeCode(null) reads the last code the server sent to it.
     */
    private static final String PHONE = "+15551234567";
    /**
     * SDK calls block until their UI completes, so they run on this single thread while the test
     * thread pumps the main looper; only one call runs at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private FidoServer server;
    private AdaptiveOperations adaptive;
    private AdaptiveUI ui;
    private AppSdkPlusConfig config;
    private ActivityProxy proxy;
    private AppHost host;
    /** What the user does on each OTP dialog shown, in turn. */
    private final List<Consumer<Dialog>> dialogActions = new ArrayList<>();
    /**
     * Dialogs that have already taken an action. Because a dialog stays in ShadowDialog's list
     * while it is showing, this list stops one dialog from consuming a second action on a later
     * loop pass.
     */
    private final List<Dialog> handled = new ArrayList<>();
    /** What the user does on each screen. */
    private final java.util.Map<Class<? extends Activity>, Consumer<Activity>> screens = new java.util.HashMap<>();

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        // The keystore provider is installed before any registration in the test creates keys.
        AndroidKeyStoreProvider.install();
        // a fresh ASM for this test's application
        java.lang.reflect.Field asm = com.dorrotro.android.client.asm.core.uaf.AsmFactory.class.getDeclaredField("asmInstance");
        // setAccessible lets the reflective write reach the field whatever its visibility;
        // set(null, null) clears the static field.
        asm.setAccessible(true);
        asm.set(null, null);
        server = FidoServer.start(0);
        adaptive = AdaptiveOperations.of(server);
        // Registration and authentication requests both go to this test's server, under its
        // /fido/reg and /fido/auth paths.
        config = new AppSdkPlusConfig(server.url() + "/fido/reg", server.url() + "/fido/auth", null, false);
        ui = new AdaptiveUI(config);
        // The proxy comes from the application context, not an activity, so run has to pick up the
        // activity the SDK starts and hand it to the host.
        proxy = ActivityProxy.createFromAppContext(RuntimeEnvironment.getApplication(), true);
        host = newHost();
        // When the PIN screen then shows "Confirm the PIN", the same six digits are entered a
        // second time so both entries match.
        screens.put(PINActivity.class, a -> {
            enterPin();
            if (host.visibleTexts().contains("Confirm the PIN")) {
                enterPin();
            }
        });
    }

    /** A host for the next worker activity, acting on the screens the test handles. */
    private AppHost newHost() {
        // Each listed class is routed to the screens map.
        AppHost h = new AppHost();
        for (Class<? extends Activity> cls : java.util.Arrays.asList(PINActivity.class,
                com.dorrotro.android.client.utils.ConfirmationActivity.class, com.dorrotro.android.client.core.TransactionActivity.class,
                AdaptiveAuthActivity.class, SuggestRegistrationActivity.class)) {
            // The handler is looked up when the screen appears, not when the host is built, so a
            // test that puts a handler after setUp still takes effect; a class with no entry gets
            // a no-op.
            h.onScreen(cls, a -> screens.getOrDefault(cls, x -> { }).accept(a));
        }
        return h;
    }

    private void enterPin() {
        // split("") yields the six one-character strings, each tapped as a digit button, before
        // OK.
        for (String digit : "258369".split("")) {
            host.tap(digit);
        }
        host.tap("OK");
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts an SDK call that is still blocked after a failed test, so it does
        // not keep running into the next test.
        executor.shutdownNow();
        server.stop();
    }

    /** Runs a blocking SDK call off the main thread while the host plays Android and the user. */
    private <T> T run(Callable<T> call) throws Exception {
        Future<T> future = executor.submit(call);
        Activity probe = null;
        // The loop gives up after 60 seconds, or ends as soon as the SDK call completes.
        long end = System.currentTimeMillis() + 60000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            // A new host has no current activity, so the branch below waits for the next intent
            // the SDK starts.
            if (host.isFinished()) {
                // the worker activity closed: the next call starts another one
                host = newHost();
            }
            if (host.currentActivity() == null) {
                // the proxy's worker activity, started from the application, is the host's entry
                shadowOf(Looper.getMainLooper()).idle();
                if (probe == null) {
                    // The probe is built once and reused; only its shadow is used, to read the
                    // activities started for result.
                    probe = Robolectric.buildActivity(Activity.class).get();
                }
                org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(probe).getNextStartedActivityForResult();
                if (started != null) {
                    host.start(started.intent);
                } else {
                    // Nothing started yet: a short sleep lets the SDK thread progress, and
                    // continue skips dialog handling while no activity is up.
                    Thread.sleep(10);
                }
                continue;
            }
            // Lets the host drive the current activity through its screens handlers before dialogs
            // are checked.
            host.run(200, 100);
            // The shown-dialog list is copied because an action can show new dialogs while the
            // loop iterates.
            for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                // Only showing, not yet handled dialogs with an OK button or a QR image take an
                // action, and actions go out in queue order. In the wrong-code test, the send
                // dialog takes confirmSend, the first code dialog takes "000000x", and the dialog
                // shown again takes the real code.
                if (d.isShowing() && !handled.contains(d) && !dialogActions.isEmpty() && (d.findViewById(R.id.btn_ok) != null || d.findViewById(R.id.qr_image) != null)) {
                    handled.add(d);
                    dialogActions.remove(0).accept(d);
                    // Idling after the action lets the click's effects run before the next dialog
                    // is checked.
                    host.idle();
                }
            }
        }
        if (!future.isDone()) {
            // On timeout, the failure message carries host.describe() so the stuck screen is
            // visible.
            fail(host.describe());
        }
        try {
            return future.get(1, java.util.concurrent.TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwrapping the cause lets tests catch AppSDKException directly instead of
            // ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    private static SessionData user(String name) {
        SessionData sd = new SessionData();
        sd.put("userName", name);
        return sd;
    }

    private void registerPin(String name) throws Exception {
        // Registration goes through AppSDKPlus with the default PIN handler. The check then
        // requires exactly one registration stored for the name.
        run(() -> new AppSDKPlus(config, RuntimeEnvironment.getApplication()).register(proxy, user(name), new HashMap<>()));
        assertEquals(1, server.store.registrations(name).size());
    }

    /** The user taps OK on the dialog telling where the code goes. */
    private Consumer<Dialog> confirmSend() {
        return d -> d.findViewById(R.id.btn_ok).performClick();
    }

    /** The user types {@code code} (or the code the server sent to the phone when null) and taps OK. */
    private Consumer<Dialog> typeCode(String code) {
        return d -> {
            EditText field = d.findViewById(R.id.et_otp_prompt_otp);
            // The code is read when the dialog is handled, not when the action is queued, so null
            // picks up the code most recently sent to PHONE.
            field.setText(code != null ? code : adaptive.lastCode(PHONE));
            d.findViewById(R.id.btn_ok).performClick();
        };
    }

    @Test
    public void signInWithPinThenSmsCodeRefusesAWrongCode() throws Exception {
        registerPin("alice");
        adaptive.addMethod("alice", AdaptiveOperations.SMS, PHONE);
        // With this single combined policy the test expects two completed methods, FIDO and SMS.
        adaptive.policy("alice", "FIDO Auth+SMS OTP");

        dialogActions.add(confirmSend());
        // The wrong code is rejected, and the code dialog shown again takes the next queued
        // action.
        dialogActions.add(typeCode("000000x"));
        dialogActions.add(typeCode(null));
        AdaptiveResult result = run(() -> ui.authenticate(proxy, user("alice"), new HashMap<>()));

        assertEquals(AdaptiveStatus.SUCCESS, result.status);
        assertEquals("alice", result.profileData.get("userName"));
        // The session value in the result must map back to alice in the server's store.
        assertEquals("alice", server.store.sessionUser(result.sessionData.get("session")));
        assertEquals(2, result.completedMethods.size());
        assertTrue(dialogActions.isEmpty());
    }

    /** The user types {@code identifier} into the dialog asking where to send the code, and taps OK. */
    private Consumer<Dialog> typeIdentifier(String identifier) {
        return d -> {
            EditText field = d.findViewById(R.id.et_add_recovery_input);
            field.setText(identifier);
            d.findViewById(R.id.btn_ok).performClick();
        };
    }

    private SessionData signIn(String name) throws Exception {
        // Only the session is kept, for calls such as register that need a signed-in user.
        return run(() -> ui.authenticate(proxy, user(name), new HashMap<>())).sessionData;
    }

    private AppSDKException unknownNumberThreeTimes() throws Exception {
        // bob has no methods and no key, so the SMS policy asks for a number each time.
        adaptive.policy("bob", "SMS OTP");
        // Three rounds of the unknown number, each followed by the send confirmation, queue six
        // actions; the lockout ends the call with an AppSDKException.
        for (int i = 0; i < 3; i++) {
            dialogActions.add(typeIdentifier("+15550000000"));
            dialogActions.add(confirmSend());
        }
        try {
            run(() -> ui.authenticate(proxy, user("bob"), new HashMap<>()));
        } catch (AppSDKException e) {
            return e;
        }
        // Reached only if authenticate returned normally.
        throw new AssertionError("locked out");
    }

    @Test
    public void unknownNumberThreeTimesLocksTheOtpMethod() throws Exception {
        AppSDKException e = unknownNumberThreeTimes();
        // The exception's ResultType must be the one AdaptiveErrorInfoHelper maps
        // MAX_ATTEMPTS_REACHED to.
        assertEquals(AdaptiveErrorInfoHelper.adaptiveStatus2ResultType(AdaptiveStatus.MAX_ATTEMPTS_REACHED), e.getResultType());
        assertTrue(dialogActions.isEmpty());
    }

    @Test
    public void lockedOtpMethodStaysLockedAfterARestart() throws Exception {
        JsonElement lockout = JsonParser.parseString("{\"lockoutPeriod\":600}");
        // A lockout period is put into the SDK's otpConfig before the three failed rounds.
        AppSDKConfig.getInstance(RuntimeEnvironment.getApplication()).set(AppSDKConfig.Key.otpConfig, lockout);
        unknownNumberThreeTimes();
        assertTrue(dialogActions.isEmpty());
        // the app restarts: the lockout stays
        FreshProcess.reset();
        // The same otpConfig is set again after the reset, so the kept lockout is the only
        // carry-over from before.
        AppSDKConfig.getInstance(RuntimeEnvironment.getApplication()).set(AppSDKConfig.Key.otpConfig, lockout);
        ActivityProxy restarted = ActivityProxy.createFromAppContext(RuntimeEnvironment.getApplication(), true);
        dialogActions.add(typeIdentifier("+15550000000"));
        try {
            run(() -> ui.authenticate(restarted, user("bob"), new HashMap<>()));
            // fail throws AssertionError, which is not an AppSDKException, so it escapes the catch
            // below.
            fail("still locked out");
        } catch (AppSDKException e) {
            // The one queued identifier action is still unused, which shows the lockout rejects
            // before the number dialog is shown.
            assertEquals(1, dialogActions.size());
        }
    }

    @Test
    public void transactionTextIsConfirmedBeforeThePin() throws Exception {
        registerPin("dave");
        List<String> shown = new ArrayList<>();
        screens.put(com.dorrotro.android.client.utils.ConfirmationActivity.class, a -> {
            shown.addAll(host.visibleTexts());
            // The authorize button is found by resource name at run time and tapped through the
            // host.
            host.tap(a.getResources().getIdentifier("authorize_button", "id", a.getPackageName()));
        });
        screens.put(com.dorrotro.android.client.core.TransactionActivity.class, a -> {
            shown.addAll(host.visibleTexts());
            a.findViewById(a.getResources().getIdentifier("id_confirm_btn", "id", a.getPackageName())).performClick();
        });
        HashMap<String, String> params = new HashMap<>();
        // The transaction text travels as JSON inside the options parameter.
        params.put("options", "{\"transactionText\":\"Pay 10 EUR to Bob\"}");
        AdaptiveResult result = run(() -> ui.transact(proxy, "tx-1", user("dave"), params));
        assertEquals(AdaptiveStatus.SUCCESS, result.status);
        // All visible texts from both screens are collected, so the message must appear on one of
        // them.
        assertTrue(shown.toString(), shown.contains("Pay 10 EUR to Bob"));
        // shown once: the ASM does not show it again
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Confirm the transaction"));
    }

    @Test
    public void authPossibleOnlyWithARegisteredKey() throws Exception {
        // a known user without a key on this device
        server.store.addUser("carol");
        try {
            run(() -> {
                ui.checkAuthPossible(proxy, user("carol"), new HashMap<>());
                return null;
            });
            // Reached only if checkAuthPossible returns normally for carol.
            fail("no key, no way to sign in");
        } catch (AppSDKException e) {
            // A known user with no key on this device is refused with NO_MATCH.
            assertEquals(ResultType.NO_MATCH, e.getResultType());
        }
        registerPin("frank");
        // Both checks must return without throwing for frank, who has a key; the lambda returns
        // null only to fit Callable.
        run(() -> {
            ui.checkAuthPossible(proxy, user("frank"), new HashMap<>());
            ui.checkTransPossible(proxy, user("frank"), "tx-2", new HashMap<>());
            return null;
        });
    }

    @Test
    public void registerAnSmsMethodAndRemoveIt() throws Exception {
        registerPin("erin");
        adaptive.policy("erin", "FIDO Auth", "SMS OTP");
        // The session from this sign-in is what register and deleteMethod act on.
        SessionData session = signIn("erin");
        // Registering the method takes three dialogs: the identifier, the send confirmation and
        // the code.
        dialogActions.add(typeIdentifier(PHONE));
        dialogActions.add(confirmSend());
        dialogActions.add(typeCode(null));
        AdaptiveResult result = run(() -> ui.register(proxy, "SMS OTP", session, null));
        assertEquals(AdaptiveMethod.STATE_SUCCEEDED, result.completedMethods.get(0).state);
        assertEquals("[SMS OTP:" + PHONE + "]", adaptive.methods("erin").toString());

        // deleteMethod reports its outcome through this object's state, checked after the call.
        AdaptiveMethod method = new AdaptiveMethod("SMS OTP", "OTP Using SMS");
        run(() -> {
            new AdaptiveCore(RuntimeEnvironment.getApplication(), config).deleteMethod(session, method, null);
            return null;
        });
        assertEquals(AdaptiveMethod.STATE_SUCCEEDED, method.state);
        assertTrue(adaptive.methods("erin").isEmpty());
    }

    @Test
    public void registerAnEmailMethodWithALongTopLevelDomain() throws Exception {
        String email = "erin@example.online";
        registerPin("erin");
        adaptive.policy("erin", "FIDO Auth", "Email OTP");
        SessionData session = signIn("erin");
        dialogActions.add(typeIdentifier(email));
        dialogActions.add(confirmSend());
        // Wrapping the call defers lastCode(email) until the dialog is handled, after the code has
        // been sent; typeCode(null) would read PHONE's code instead.
        dialogActions.add(d -> typeCode(adaptive.lastCode(email)).accept(d));
        AdaptiveResult result = run(() -> ui.register(proxy, "Email OTP", session, null));
        assertEquals(AdaptiveMethod.STATE_SUCCEEDED, result.completedMethods.get(0).state);
        assertEquals("[Email OTP:" + email + "]", adaptive.methods("erin").toString());
    }

    @Test
    public void declinedPinOpensTheMethodListAndTheCodeSignsIn() throws Exception {
        registerPin("gina");
        adaptive.addMethod("gina", AdaptiveOperations.SMS, PHONE);
        adaptive.policy("gina", "FIDO Auth", "SMS OTP");
        // Backing out of the PIN screen declines FIDO, and the method list screen is shown next.
        screens.put(PINActivity.class, Activity::onBackPressed);
        List<String> offered = new ArrayList<>();
        // Taps the first visible text that mentions SMS, ignoring case, after recording every text
        // on the screen; if none matches, it does nothing.
        screens.put(AdaptiveAuthActivity.class, a -> {
            for (String text : host.visibleTexts()) {
                if (text.toLowerCase().contains("sms")) {
                    offered.addAll(host.visibleTexts());
                    host.tap(text);
                    return;
                }
            }
        });
        dialogActions.add(confirmSend());
        dialogActions.add(typeCode(null));
        AdaptiveResult result = run(() -> ui.authenticate(proxy, user("gina"), new HashMap<>()));
        assertEquals(AdaptiveStatus.SUCCESS, result.status);
        // The first completed method must be the SMS one chosen from the list.
        assertEquals(AdaptiveOperations.SMS, result.completedMethods.get(0).type);
        assertTrue(offered.toString(), offered.containsAll(java.util.Arrays.asList("Sign in with Passkey", "Sign in with SMS")));
    }

    @Test
    public void enforcedSuggestionDeclinedSignsInAgainAndIsRegisteredOnAccept() throws Exception {
        // hank signs in with a code; the server then enforces the PIN registration it suggests
        adaptive.addMethod("hank", AdaptiveOperations.SMS, PHONE);
        // Code first, then FIDO, with registration enforced; hank has no key at the start.
        adaptive.policy("hank", "SMS OTP", "FIDO Auth");
        adaptive.enforceRegistration("hank");
        // The latch makes the suggestion screen decline the first time and accept later. The
        // worker thread waits on it before starting the second sign-in.
        CountDownLatch declined = new CountDownLatch(1);
        screens.put(SuggestRegistrationActivity.class, a -> {
            android.view.View option = a.findViewById(R.id.btn_auth_option);
            // The handler acts only once the option button is visible.
            if (option != null && option.isShown()) {
                (declined.getCount() > 0 ? a.findViewById(R.id.btn_cancel) : option).performClick();
                declined.countDown();
            }
        });
        List<RuntimeException> failures = new ArrayList<>();
        // Collects any failure reported to listeners; the test requires none.
        OperationResultListener.addInstance(new OperationResultObserver() {
            @Override
            public void onFailure(ListenerOperationType type, RuntimeException e, HashMap<String, String> extras) {
                failures.add(e);
            }
        });
        // Each of the two sign-ins takes one send confirmation and one code.
        for (int i = 0; i < 2; i++) {
            dialogActions.add(confirmSend());
            dialogActions.add(typeCode(null));
        }
        HashMap<String, String> extra = new HashMap<>();
        // Passed as the controller's fifth constructor argument.
        extra.put("suggestRegEnabled", "true");
        AuthenticationController controller = new AuthenticationController(null, config, null, null, extra, null);
        AuthenticationViewModel model = new AuthenticationViewModel();
        AdaptiveResult result = run(() -> {
            CompletableFuture<Object> done = new CompletableFuture<>();
            // The promise from enable settles once with the flow's final result, and then and
            // error pass it into done.
            controller.enable(proxy, AuthenticationController.AutoStart.SIGN_IN)
                    .then(r -> done.complete(r))
                    .error(e -> done.completeExceptionally((Throwable) e));
            // Each start gets its own proxy created from the application context.
            controller.startAuthentication(ActivityProxy.createFromAppContext(RuntimeEnvironment.getApplication(), true), "hank", model, null);
            // Blocks the SDK thread until the first suggestion is declined, while the test thread
            // keeps driving the screens.
            declined.await();
            // declined: the sign-in starts over, and hank signs in again
            controller.startAuthentication(ActivityProxy.createFromAppContext(RuntimeEnvironment.getApplication(), true), "hank", model, null);
            // Blocks the executor thread until the controller's promise settles; run keeps pumping
            // the UI meanwhile.
            return (AdaptiveResult) done.get();
        });
        assertEquals(AdaptiveStatus.SUCCESS, result.status);
        // nextResult carries the outcome of the accepted registration, and the server must then
        // hold exactly one key for hank.
        assertEquals(AdaptiveStatus.SUCCESS, result.nextResult.status);
        assertEquals(1, server.store.registrations("hank").size());
        assertTrue(failures.toString(), failures.isEmpty());
        assertTrue(dialogActions.isEmpty());
    }

    @Test
    public void quickSignInSignsTheKeptQuickDataWithOnePin() throws Exception {
        registerPin("ivy");
        HashMap<String, String> first = new HashMap<>();
        first.put("quickAuthEnable", "true");
        run(() -> ui.authenticate(proxy, user("ivy"), first));
        // The first sign-in with quickAuthEnable must leave quick data cached for ivy.
        assertNotNull(UserDataCache.getInstance(RuntimeEnvironment.getApplication()).getQuickAuthData("ivy", null));

        java.util.Set<Activity> pinScreens = new java.util.HashSet<>();
        // Each PIN activity instance goes into a set, so repeat handler calls on one screen count
        // once; size 1 proves a single PIN screen.
        screens.put(PINActivity.class, a -> {
            pinScreens.add(a);
            enterPin();
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("signInQuickMode", "QUICK_FIDO_ONLY");
        // Here the quick mode goes in the fourth constructor argument.
        AuthenticationController controller = new AuthenticationController(null, config, null, params, null, null);
        AdaptiveResult result = run(() -> {
            CompletableFuture<Object> done = new CompletableFuture<>();
            controller.enable(proxy, AuthenticationController.AutoStart.SIGN_IN)
                    .then(r -> done.complete(r))
                    .error(e -> done.completeExceptionally((Throwable) e));
            controller.startAuthentication(proxy, "ivy", new AuthenticationViewModel(), null);
            return (AdaptiveResult) done.get();
        });
        assertEquals(AdaptiveStatus.SUCCESS, result.status);
        assertEquals("ivy", server.store.sessionUser(result.sessionData.get("session")));
        assertEquals(1, pinScreens.size());
    }

    @Test
    public void qrSignInShowsTheCodeAndWaitsForTheOtherDevice() throws Exception {
        registerPin("jack");
        // The receiver gets its own AppSDK2 for UAF; the QR dialog's action uses it to act as the
        // other device.
        OobReceiver.instance().setAppSDK2(new AppSDK2(RuntimeEnvironment.getApplication(), ProtocolType.UAF));
        OobReceiver.instance().setURLs(null, null);
        List<Boolean> qrShown = new ArrayList<>();
        // The QR dialog records whether its image holds a drawable, then completes the other
        // device's sign-in.
        dialogActions.add(d -> {
            qrShown.add(((android.widget.ImageView) d.findViewById(R.id.qr_image)).getDrawable() != null);
            // the other device reads the code (its raw data) and signs in with its key
            OobOperations.Session read = OobOperations.of(server).session("qr-1");
            OobReceiver.instance().processMessage(ActivityProxy.createFromAppContext(RuntimeEnvironment.getApplication(), true),
                    server.url() + "/fido|a|" + read.oobData + "|" + read.oobRefId, new OobReceiver.ICompletionListener() {
                        @Override
                        public void onComplete(ActivityProxy activity, ResultType resultType, String refID, AppSDK2.Operation operation) {
                        }
                    }, null);
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("oobRefId", "qr-1");
        AdaptiveResult result = run(() -> ui.authenticateQr(new SessionData(), proxy, params));
        assertEquals(AdaptiveStatus.SUCCESS, result.status);
        // "[true]" means exactly one QR dialog was handled and its image was set.
        assertEquals("[true]", qrShown.toString());
        // The session must belong to jack, whose key signed in on the other side.
        assertEquals("jack", server.store.sessionUser(result.sessionData.get("session")));
    }
}
