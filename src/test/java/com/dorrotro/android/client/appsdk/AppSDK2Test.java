/*
 * Exercises AppSDK2 end to end under Robolectric against an in-process FidoServer, covering
 * discovery, policy checks, registration, authentication, signature selection, clearing of local
 * registrations, extensions and the filter extension. Each test starts from a reset process, a
 * signed app and a new server, and the server is stopped after it. Calls that may show screens go
 * through withPinPad, which runs them on a background thread and answers every screen with the
 * fixed PIN. Registration and authentication use initAndProcess, which relays the client's init
 * message to the server's INIT_ endpoint and the server's reply into process. The test then sends
 * the client's answer to the matching FINISH_ endpoint.
 */
package com.dorrotro.android.client.appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.AppHost;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.host.Person;
import com.dorrotro.android.host.RelyingParty;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import androidkeystore.AndroidKeyStoreProvider;
import fidoserver.FidoServer;

@RunWith(RobolectricTestRunner.class)
public class AppSDK2Test {
    /**
     * The one PIN given to every PIN pad screen, whatever the operation or test.
     */
    private static final String PIN = "258369";
    /**
     * A new server for each test; its store holds the registrations that tests count.
     */
    private FidoServer server;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset(); // a new install: no singletons, signature or keys left from another test
        // Installed on every setUp, after the reset and before any client call, so each test's key
        // operations find the provider.
        AndroidKeyStoreProvider.install();
        new AppHost(); // the app is installed and signed, as on a device
        server = FidoServer.start(0);
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so no server outlives its test.
        server.stop();
    }

    /**
     * Runs the call on a background thread while the main looper runs; starts the screens the app starts and
     * answers the PIN pad with {@link #PIN} (each time it asks).
     */
    private static <T> T withPinPad(Callable<T> call) throws Exception {
        FutureTask<T> task = Background.start(call);
        // Keeps answering screens while task::isDone is false, for at most 30000 ms.
        Background.answerScreens("the call", task::isDone, 30000, screen -> Person.answer(screen, PIN));
        // The task has finished by now, so the 1 second wait only collects its result or rethrows
        // its failure wrapped in an ExecutionException; a task still running would end in a
        // TimeoutException.
        return task.get(1, TimeUnit.SECONDS);
    }

    private static String encode(String json) {
        // URL-safe base64 with no line wrapping and with padding kept; decode below reverses it.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void serverMessageOfAnotherProtocolEndsInNotInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCheckPolicy(true);
        // A client message whose protocol is web_1.0 rather than a UAF one, with an empty
        // protocolMessage.
        String message = encode("{\"version\":\"1.0\",\"operation\":\"INIT_AUTH\",\"protocol\":\"web_1.0\",\"protocolMessage\":\"{}\"}");

        AppSDK2.ResponseData response = new AppSDK2(app, ProtocolType.UAF).process(rpData, message);

        // process reports the unsupported protocol as a NOT_INSTALLED status, not as an exception.
        assertEquals(ResultType.NOT_INSTALLED, response.status);
    }

    @Test
    public void discoverReturnsTheLocalClientsDiscoveryData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSDK2 appSDK2 = new AppSDK2(app, ProtocolType.UAF);

        // The proxy is built from the application context, not from an activity.
        JSONObject discovery = withPinPad(() -> appSDK2.discover(ActivityProxy.createFromAppContext(app, false)));

        assertNotNull(discovery);
        // The discovery data must list at least one supported UAF version.
        assertTrue(discovery.getJSONArray("supportedUAFVersions").length() > 0);
    }

    @Test
    public void checkAuthPossibleWithoutRegistrationsGivesNoMatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSDK2 appSDK2 = new AppSDK2(app, ProtocolType.UAF);

        // The AppID is the app's own facet ID, a SHA1 value that depends on the app's signing
        // certificate, as the later test shows when it changes that certificate.
        String appId = AppUtils.computeFacetID(app, null, AppUtils.Algorithm.SHA1);

        ResultType result = withPinPad(() -> appSDK2.checkAuthPossible(ActivityProxy.createFromAppContext(app, false), appId));

        // A fresh install has no registrations, so no authenticator matches the AppID.
        assertEquals(ResultType.NO_MATCH, result);
    }

    /** initOperation, the server's INIT_ message for it, then process: the client's answer to the server. */
    private AppSDK2.ResponseData initAndProcess(AppSDK2 appSDK2, AppSDK2.Operation operation, AppSDK2.RPData rpData) throws Exception {
        // Init must succeed before its message goes to the server's INIT_REG or INIT_AUTH
        // endpoint.
        AppSDK2.ResponseData init = withPinPad(() -> appSDK2.initOperation(operation, rpData));
        assertEquals(ResultType.SUCCESS, init.status);
        // The server's reply is a JSON object whose message field is handed on to process
        // unchanged.
        String request = RelyingParty.send(server, "INIT_" + operation, init.message).get("message").getAsString();
        return withPinPad(() -> appSDK2.process(rpData, request));
    }

    @Test
    public void registersThenAuthenticatesWithThePinAuthenticator() throws Exception {
        AppSDK2 appSDK2 = new AppSDK2(RuntimeEnvironment.getApplication(), ProtocolType.UAF);
        // One activity serves both rounds as the caller the screens start from.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // REG comes before AUTH, since authentication needs the key the first round registered.
        for (AppSDK2.Operation operation : new AppSDK2.Operation[] {AppSDK2.Operation.REG, AppSDK2.Operation.AUTH}) {
            // A fresh RPData each round; only the caller activity is shared.
            AppSDK2.RPData rpData = new AppSDK2.RPData().setCallerActivityProxy(ActivityProxy.createFromActivity(caller));
            AppSDK2.ResponseData response = initAndProcess(appSDK2, operation, rpData);

            assertEquals(ResultType.SUCCESS, response.status);
            JsonObject finished = RelyingParty.send(server, "FINISH_" + operation, response.message);
            // The whole server reply is the failure message, so a failed round shows its status
            // and reason.
            assertEquals(finished.toString(), "4000", finished.get("statusCode").getAsString());
        }
        // After both rounds there is exactly one registration, so the AUTH round must not add one.
        assertEquals(1, server.store.registrations("alice").size());
    }

    @Test
    public void localChecksAfterRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSDK2 appSDK2 = new AppSDK2(app, ProtocolType.UAF);
        ActivityProxy proxy = ActivityProxy.createFromActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Computed before the signatures change below, so it keeps the facet ID the registration
        // was made under.
        String appId = AppUtils.computeFacetID(app, null, AppUtils.Algorithm.SHA1);
        AppSDK2.ResponseData registered = initAndProcess(appSDK2, AppSDK2.Operation.REG, new AppSDK2.RPData().setCallerActivityProxy(proxy));
        // The FINISH_REG reply is not checked here; this call only makes the server keep the
        // registration.
        RelyingParty.send(server, "FINISH_REG", registered.message);

        assertTrue(withPinPad(() -> appSDK2.hasPlatformAuthenticator(proxy)));
        // Without a policy argument the check is made for appId alone.
        assertEquals(ResultType.SUCCESS, withPinPad(() -> appSDK2.checkAuthPossible(proxy, appId)));
        // The third argument is the policy the caller expects (PassportSDKIntentActivity hands on its "policy")
        assertEquals(ResultType.SUCCESS, withPinPad(() -> appSDK2.checkAuthPossible(proxy, appId, "{\"accepted\":[[{\"aaid\":[\"4e4e#4015\"]}]]}")));
        // An AAID with no registration gives NO_MATCH, showing that the policy argument really
        // filters.
        assertEquals(ResultType.NO_MATCH, withPinPad(() -> appSDK2.checkAuthPossible(proxy, appId, "{\"accepted\":[[{\"aaid\":[\"ffff#0001\"]}]]}")));

        // The app gets a second signing certificate, listed first: autoSetSignature picks the one registered with
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {new Signature("0a0b0c0d"), own.signatures[0]};
        // With the new certificate first, the computed facet ID no longer equals the registered
        // one.
        assertNotEquals(appId, AppUtils.computeFacetID(app, null, AppUtils.Algorithm.SHA1));
        withPinPad(() -> {
            appSDK2.autoSetSignature(proxy, appId);
            return null;
        });
        // After autoSetSignature the facet ID is computed from the registered certificate again.
        assertEquals(appId, AppUtils.computeFacetID(app, null, AppUtils.Algorithm.SHA1));

        // Once the local registrations are cleared, nothing is left to authenticate with: the server's policy matches none
        withPinPad(() -> {
            // Clears this AAID's registrations for appId on the device only; the server keeps its
            // own record.
            appSDK2.clearLocalRegistrations(proxy, appId, "4e4e#4015");
            return null;
        });
        assertEquals(ResultType.NO_MATCH, withPinPad(() -> appSDK2.checkAuthPossible(proxy, appId)));
        // The full AUTH round ends in NO_MATCH as a status, not as an exception.
        assertEquals(ResultType.NO_MATCH, initAndProcess(appSDK2, AppSDK2.Operation.AUTH, new AppSDK2.RPData().setCallerActivityProxy(proxy)).status);
    }

    /** The extensions of a client or UAF message, id to data. */
    private static Map<String, String> extensions(com.google.gson.JsonArray exts) {
        Map<String, String> found = new java.util.HashMap<>();
        // A null array counts as empty, so a message without extensions yields an empty map.
        for (com.google.gson.JsonElement e : exts == null ? new com.google.gson.JsonArray() : exts) {
            // Each data is read as a string; a repeated id keeps the data of its last entry.
            found.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("data").getAsString());
        }
        return found;
    }

    private static JsonObject decode(String message) {
        // Reads the URL-safe base64 form that encode writes and that the client's messages use,
        // padded or not.
        return JsonParser.parseString(new String(Base64.decode(message, Base64.URL_SAFE), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void configuredExtensionsReachTheServerInTheClientMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.dorrotro.android.client.utils.AppSDKConfig config = com.dorrotro.android.client.utils.AppSDKConfig.getInstance(app);
        com.dorrotro.android.client.utils.AppSDKConfig.Key[] modes = {com.dorrotro.android.client.utils.AppSDKConfig.Key.sendJailBreakRiskSignal,
                com.dorrotro.android.client.utils.AppSDKConfig.Key.sendMetrics, com.dorrotro.android.client.utils.AppSDKConfig.Key.sendLocation,
                com.dorrotro.android.client.utils.AppSDKConfig.Key.sendWifiSSID, com.dorrotro.android.client.utils.AppSDKConfig.Key.sendPlayIntegrity,
                com.dorrotro.android.client.utils.AppSDKConfig.Key.sendSafetyNet};
        // Each signal key is set to the string always.
        for (com.dorrotro.android.client.utils.AppSDKConfig.Key key : modes) {
            config.set(key, new com.google.gson.JsonPrimitive("always"));
        }
        // SafetyNet runs when the app names it among its custom extensions
        config.set(com.dorrotro.android.client.utils.AppSDKConfig.Key.customExtensions,
                JsonParser.parseString("[\"com.dorrotro.android.client.extension.SafetyNetHelper\"]"));
        // location permitted and known; Wi-Fi connected
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_WIFI_STATE);
        // GPS is enabled with a simulated position, so the location code finds an enabled provider
        // and a fix.
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        shadowOf(lm).simulateLocation(location);
        // Wi-Fi is reported as connected and the connection names the SSID that the Wi-Fi
        // extension is checked against.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("BranchWifi");
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // Built only after the configuration and device state are in place.
        AppSDK2 appSDK2 = new AppSDK2(app, ProtocolType.UAF);
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCallerActivityProxy(ActivityProxy.createFromActivity(Robolectric.buildActivity(Activity.class).setup().get()));
        AppSDK2.ResponseData init = withPinPad(() -> appSDK2.initOperation(AppSDK2.Operation.REG, rpData));
        String request = RelyingParty.send(server, "INIT_REG", init.message).get("message").getAsString();
        AppSDK2.ResponseData response = withPinPad(() -> appSDK2.process(rpData, request));
        // Registration must still succeed with every extension attached.
        assertEquals("4000", RelyingParty.send(server, "FINISH_REG", response.message).get("statusCode").getAsString());

        // INIT_REG: the signals of the init pass
        Map<String, String> initExts = extensions(decode(init.message).getAsJsonArray("extensions"));
        // Extension data is compared as exact strings, so key order and spacing matter.
        assertEquals("{\"isJailbroken\":false,\"status\":0}", initExts.get("dorrotro.uaf.jailbreak"));
        assertEquals("\"BranchWifi\"", initExts.get("dorrotro.wifi.ssid"));
        // no Play services here (as on such a device): the location signal says so
        assertEquals("{\"status\":3}", initExts.get("dorrotro.uaf.location"));
        // Metrics vary from run to run, so only their shape, a JSON object, is checked.
        assertTrue(JsonParser.parseString(initExts.get("dorrotro.metrics")).isJsonObject());
        assertEquals("p", initExts.get("fido.uaf.safetynet"));
        // FINISH_REG: the UAF response carries the attestations, which fail without Play services
        JsonObject uafResponse = JsonParser.parseString(decode(response.message).get("protocolMessage").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject();
        // The UAF response is the first element of the JSON array in protocolMessage; its
        // extensions sit under header.exts.
        Map<String, String> uafExts = extensions(uafResponse.getAsJsonObject("header").getAsJsonArray("exts"));
        assertEquals("p", uafExts.get("dorrotro.play.integrity"));
        assertEquals("p", uafExts.get("fido.uaf.safetynet"));
    }

    @Test
    public void filterChainExtensionSteersWhichAuthenticatorRegisters() throws Exception {
        AppSDK2 appSDK2 = new AppSDK2(RuntimeEnvironment.getApplication(), ProtocolType.UAF);
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCallerActivityProxy(ActivityProxy.createFromActivity(Robolectric.buildActivity(Activity.class).setup().get()));
        // The server's request is edited before the client sees it: the filter extension is added
        // to the header of its first UAF request, and the message is encoded again.
        AppSDK2.ResponseData init = withPinPad(() -> appSDK2.initOperation(AppSDK2.Operation.REG, rpData));
        // the server names the AAIDs it wants offered in the UAF request's extensions
        JsonObject serverMessage = decode(RelyingParty.send(server, "INIT_REG", init.message).get("message").getAsString());
        com.google.gson.JsonArray uafRequests = JsonParser.parseString(serverMessage.get("protocolMessage").getAsString()).getAsJsonArray();
        JsonObject filter = new JsonObject();
        filter.addProperty("id", "dorrotro.AuthenticatorFilterChain");
        filter.addProperty("data", "{\"criteria\":[\"4e4e#40a0\"]}");
        // With fail_if_unknown false, a client that does not know the id may ignore the extension
        // rather than reject the request.
        filter.addProperty("fail_if_unknown", false);
        com.google.gson.JsonArray exts = new com.google.gson.JsonArray();
        exts.add(filter);
        uafRequests.get(0).getAsJsonObject().getAsJsonObject("header").add("exts", exts);
        serverMessage.addProperty("protocolMessage", uafRequests.toString());

        // encode wraps the edited JSON as base64 again for process.
        AppSDK2.ResponseData response = withPinPad(() -> appSDK2.process(rpData, encode(serverMessage.toString())));

        assertEquals(ResultType.SUCCESS, response.status);
        assertEquals("4000", RelyingParty.send(server, "FINISH_REG", response.message).get("statusCode").getAsString());
        // without the extension the first PIN authenticator (4e4e#4015) is offered
        assertEquals("4e4e#40a0", server.store.registrations("alice").get(0).aaid);
    }
}
