/*
 * Checks UafAppSDKProxy against a UAF client that lives in another installed app. setUp fakes that
 * app: it installs a package with this app's own MfacIntentActivity and UafOperationService under
 * it. It adds intent filters for the FIDO operation action and the AIDL action, and hands
 * bindService the service's binder. run drives a background call while pumping the main looper. It
 * builds each activity started, answers PIN pads, and routes the client screen's result back to
 * the IntentHelperActivity that asked. serverRequest obtains a UAF registration request from the
 * FIDO server through AppSDK2.
 */
package com.dorrotro.android.client.appsdk.uaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.commlib.IntentHelperActivity;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.host.Person;
import com.dorrotro.android.host.RelyingParty;
import com.dorrotro.android.uaf.framework.service.MfacIntentActivity;
import com.dorrotro.android.uaf.framework.service.UafOperationService;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;

/**
 * The remote UAF client: another installed app offering the UAF client activity and AIDL service, which here are
 * this app's own MfacIntentActivity and UafOperationService (this app filters out its own package).
 */
@RunWith(RobolectricTestRunner.class)
public class UafAppSDKProxyTest {
    /**
     * Package the remote client is installed under; run tells the client's screen from this app's
     * screens by this name.
     */
    private static final String CLIENT_APP = "com.example.uafclient";
    /**
     * Entered by Person.answer on every screen run builds.
     */
    private static final String PIN = "258369";
    private FidoServer server;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        // Installed before any SDK call, which may generate keys.
        AndroidKeyStoreProvider.install();
        new AppHost(); // the app is installed and signed, as on a device
        server = FidoServer.start(0);
        // Android's part: the client app is installed, its activity and service answer the FIDO UAF client intents
        Application app = RuntimeEnvironment.getApplication();
        // The package manager needs both the package name and the application info for the client
        // to appear as an installed app.
        PackageInfo client = new PackageInfo();
        client.packageName = CLIENT_APP;
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = CLIENT_APP;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(client);
        // The components name this app's classes under the client's package, so run can
        // instantiate them by class name while the intent still points at the other app.
        ComponentName activity = new ComponentName(CLIENT_APP, MfacIntentActivity.class.getName());
        ComponentName service = new ComponentName(CLIENT_APP, UafOperationService.class.getName());
        pm.addActivityIfNotPresent(activity);
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForActivity(activity, filter("org.fidoalliance.intent.FIDO_OPERATION"));
        pm.addIntentFilterForService(service, filter("org.fidoalliance.aidl.FIDO_OPERATION"));
        // Any bind to the client's service component returns the binder of a UafOperationService
        // created here, so the proxy's AIDL calls land in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.buildService(UafOperationService.class).create().get().onBind(new Intent()));
    }
    @After
    public void tearDown() {
        server.stop();
        // The proxy keeps its chosen client in static state; clearing it keeps one test's choice
        // out of the next.
        UafAppSDKProxy.resetSelectedMfac();
    }

    /**
     * Intent resolution needs both the default category and the UAF client MIME type to match, or
     * the SDK's implicit intents would not find these components.
     */
    private static IntentFilter filter(String action) throws IntentFilter.MalformedMimeTypeException {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/fido.uaf_client+json");
        return filter;
    }

    /**
     * Runs the call on a background thread; starts the activities the app starts, the client app's activity
     * too, hands its result back to the activity that asked for it, and answers the PIN pad as a person does.
     */
    private static <T> T run(Callable<T> call) throws Exception {
        FutureTask<T> task = Background.start(call);
        Activity requester = null;
        Activity clientScreen = null;
        Intent clientIntent = null;
        // A 30-second deadline ends the loop even if the call never finishes; task.get then throws
        // after one more second.
        long end = System.currentTimeMillis() + 30000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass takes at most one newly started activity, so several started at once are
            // picked up over several passes.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
                Activity screen = controller.get();
                // The client's screen must see this app as its caller, as a device would report.
                // Its intent is kept so the result can be delivered for that request.
                if (CLIENT_APP.equals(started.getComponent().getPackageName())) {
                    shadowOf(screen).setCallingPackage(RuntimeEnvironment.getApplication().getPackageName());
                    clientScreen = screen;
                    clientIntent = started;
                } else if (screen instanceof IntentHelperActivity) {
                    requester = screen;
                }
                controller.setup();
                // Given the PIN after setup, once the screen's views exist.
                Person.answer(screen, PIN);
            }
            // When the client screen finishes, its result code and data are delivered to the
            // requester. Clearing clientScreen makes each result go back once.
            if (clientScreen != null && clientScreen.isFinishing()) {
                shadowOf(requester).receiveResult(clientIntent, shadowOf(clientScreen).getResultCode(), shadowOf(clientScreen).getResultIntent());
                clientScreen = null;
            }
            // Short pause so the background call can progress between looper passes.
            Thread.sleep(10);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    /** A UAF request of the FIDO server, for a client message of this app. */
    private String serverRequest(String operation) throws Exception {
        AppSDK2.ResponseData init = run(() -> new AppSDK2(RuntimeEnvironment.getApplication(), ProtocolType.UAF)
                .initOperation(AppSDK2.Operation.valueOf(operation), new AppSDK2.RPData()));
        // The server answers the INIT_ request with a URL-safe Base64 "message" holding JSON. Its
        // protocolMessage field is the UAF request returned.
        String message = RelyingParty.send(server, "INIT_" + operation, init.message).get("message").getAsString();
        return JsonParser.parseString(new String(Base64.decode(message, Base64.URL_SAFE), StandardCharsets.UTF_8))
                .getAsJsonObject().get("protocolMessage").getAsString();
    }

    @Test
    public void remoteClientAppIsReachedByAidlForSilentRequestsAndByIntentForRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fetched first, through AppSDK2 and this app's own client, before the remote proxy is set
        // up.
        String regRequest = serverRequest("REG");
        UafAppSDKProxy remote = new UafAppSDKProxy(IAppSDK.ClientLocation.REMOTE_CLIENT);
        ActivityProxy caller = ActivityProxy.createFromActivity(Robolectric.buildActivity(Activity.class).setup().get());

        // Run through run, because init may need the main looper or started screens.
        assertEquals(ResultType.SUCCESS, run(() -> remote.init(app)));
        FidoIn discover = new FidoIn();
        discover.uafIntent = "DISCOVER";
        discover.setCallerActivityProxy(caller);
        FidoOut discovered = run(() -> remote.process(discover));
        assertEquals(ResultType.SUCCESS, discovered.fidoStatus);
        // The discovery data must name the authenticator 4e4e#4015, which shows that the remote
        // client answered.
        assertTrue(discovered.discoveryData, discovered.discoveryData.contains("4e4e#4015"));

        FidoIn register = new FidoIn();
        register.uafIntent = "UAF_OPERATION";
        register.fidoRequest = regRequest;
        register.setCallerActivityProxy(caller);
        FidoOut registered = run(() -> remote.process(register));
        assertEquals(ResultType.SUCCESS, registered.fidoStatus);
        // The UAFV1TLV assertion scheme marks a UAF registration response produced by the client
        // app.
        assertTrue(registered.fidoResponse, registered.fidoResponse.contains("\"assertionScheme\":\"UAFV1TLV\""));
    }
}
